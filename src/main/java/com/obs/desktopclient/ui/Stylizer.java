/*
 * Applies branding properties to Swing components. stylize picks a key prefix: if prefix +
 * ".Style" names a shared style, every further key is read under "Style.<name>" instead. doStylize
 * then reads each kind of setting under that prefix (colors, alignment, opacity, gradient effect,
 * hover, layout gaps, list selection, fonts, border, menu selection, button margins) and applies
 * only the keys that are present. getColor turns color strings into Color objects, and getBorder
 * builds borders from a type name, calling itself for compound borders.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.ui.utils.ColorUtils;
import com.obs.utils.Logger;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.SystemColor;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Locale;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.JTextComponent;

public class Stylizer {

	// ---------------------------------------------------------------
	// Member Variables
	// ---------------------------------------------------------------

	private static Logger LOG = new Logger(Stylizer.class.getName());

	// ---------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------

	public static void stylize(BrandingManager branding, JComponent component, String prefix) {
		// With a style named, the component's own keys are ignored, e.g. X.Style=Header makes
		// doStylize read Style.Header.Foreground rather than X.Foreground.
		String cssStyle = branding.getProperty(prefix + ".Style");
		if (cssStyle != null) {
			String cssPrefix = "Style." + cssStyle;
			doStylize(branding, component, cssPrefix);
		} else {
			doStylize(branding, component, prefix);
		}
	}

	public static Color getColor(String colorName) {
		return getColor(colorName, null);
	}

	/**
	 * Tries, in order: "#rrggbb" hex; "brighter"/"darker", relative to the component's background
	 * and only when a component is given; a public static field of Color; then one of SystemColor.
	 * Returns null when nothing matches, after printing a stack trace; a null name returns null
	 * silently.
	 */
	public static Color getColor(String colorName, Component component) {
		Color c = null;

		if (colorName != null) {
			// Only six hex digits after '#' are accepted, e.g. "#FF8000" gives red 255, green 128,
			// blue 0; a non-hex digit throws NumberFormatException out of this method.
			if (colorName.startsWith("#") && (colorName.length() == 7)) {
				String red = colorName.substring(1, 3);
				String green = colorName.substring(3, 5);
				String blue = colorName.substring(5, 7);
				c = new Color(Integer.parseInt(red, 16), Integer.parseInt(green, 16), Integer.parseInt(blue, 16));
			}
			if (component != null) {
				// "brighter:0.5" passes the number after the colon to ColorUtils as the factor; a
				// bare "brighter" uses Color.brighter(). The "darker" forms below work the same
				// way.
				if (colorName.toLowerCase(Locale.ENGLISH).startsWith("brighter")) {
					String[] tokens = colorName.split(":");
					if (tokens.length > 1) {
						c = ColorUtils.brighter(component.getBackground(), Double.valueOf(tokens[1]));
					} else {
						c = component.getBackground().brighter();
					}
				}
				if (colorName.toLowerCase(Locale.ENGLISH).startsWith("darker")) {
					String[] tokens = colorName.split(":");
					if (tokens.length > 1) {
						c = ColorUtils.darker(component.getBackground(), Double.valueOf(tokens[1]));
					} else {
						c = component.getBackground().darker();
					}
				}
			}
			// Expecting named Color.color (e.g., Color.white)
			if (c == null) {
				try {
					// The field name is looked up by reflection and is case-sensitive, e.g.
					// "white" or "RED"; any failure is swallowed, so the next lookup can run.
					c = (Color) Color.class.getField(colorName).get(null);
				} catch (Exception ex) {
					// ignore
				}
			}
			// Expecting named SystemColor.color (e.g., SystemColor.window)
			if (c == null) {
				try {
					// Reached only when Color has no such field, e.g. "window" or "control".
					c = (SystemColor) SystemColor.class.getField(colorName).get(null);
				} catch (Exception ex) {
					// ignore
				}
			}
			if (c == null) {
				// An unknown name is only printed to standard error, not thrown; callers receive
				// null.
				new Exception("ERROR: Invalid color: " + colorName).printStackTrace();
			}
		}
		return c;
	}

	/**
	 * Any other value, including null or "bolditalic", maps to Font.PLAIN.
	 */
	public static int getFontStyle(String fontStyle) {
		if ("bold".equalsIgnoreCase(fontStyle)) {
			return Font.BOLD;
		} else if ("italic".equalsIgnoreCase(fontStyle)) {
			return Font.ITALIC;
		} else {
			return Font.PLAIN;
		}
	}

	public static Border getBorder(BrandingManager branding, String prefix, String borderName) {
		return getBorder(branding, prefix, borderName, null);
	}

	/**
	 * Every branch returns a new border, so the result is never null; an unknown or null type name
	 * yields an empty border. Missing width and side keys read as 0.
	 */
	public static Border getBorder(BrandingManager branding, String prefix, String borderName, Component component) {
		if ("empty".equalsIgnoreCase(borderName)) {
			int top = getPropertyInt(branding, prefix + ".Border.Top");
			int bottom = getPropertyInt(branding, prefix + ".Border.Bottom");
			int left = getPropertyInt(branding, prefix + ".Border.Left");
			int right = getPropertyInt(branding, prefix + ".Border.Right");
			return BorderFactory.createEmptyBorder(top, left, bottom, right);
		} else if ("etched".equalsIgnoreCase(borderName)) {
			return BorderFactory.createEtchedBorder();
		} else if ("lowered".equalsIgnoreCase(borderName)) {
			return BorderFactory.createLoweredBevelBorder();
		} else if ("raised".equalsIgnoreCase(borderName)) {
			return BorderFactory.createRaisedBevelBorder();
		} else if ("beveled".equalsIgnoreCase(borderName)) {
			// The "beveled" type builds a titled border whose text comes from prefix.Border.Title.
			String title = branding.getProperty(prefix + ".Border.Title");
			return BorderFactory.createTitledBorder(title);
		} else if ("shadow".equalsIgnoreCase(borderName)) {
			int width = getPropertyInt(branding, prefix + ".Border.Width");
			String color = branding.getProperty(prefix + ".Border.Color");
			// When the color is missing or cannot be resolved, the border is given no color and so
			// falls back to the component's background when painted.
			if (color != null) {
				return new ShadowBorder(width, getColor(color, component));
			} else {
				return new ShadowBorder(width);
			}
		} else if ("line".equalsIgnoreCase(borderName)) {
			int width = getPropertyInt(branding, prefix + ".Border.Width");
			String color = branding.getProperty(prefix + ".Border.Color");
			return BorderFactory.createLineBorder(getColor(color, component), width);
		} else if ("partialline".equalsIgnoreCase(borderName)) {
			String color = branding.getProperty(prefix + ".Border.Color");
			int top = getPropertyInt(branding, prefix + ".Border.Top");
			int bottom = getPropertyInt(branding, prefix + ".Border.Bottom");
			int left = getPropertyInt(branding, prefix + ".Border.Left");
			int right = getPropertyInt(branding, prefix + ".Border.Right");
			PartialLineBorder border = new PartialLineBorder(getColor(color, component), top, left, bottom, right);
			// Per-side colors are resolved without the component, so the brighter/darker forms do
			// not resolve here. Sides whose key is missing stay null and are painted in the main
			// color.
			border.setTopColor(getColor(branding.getProperty(prefix + ".Border.TopColor")));
			border.setBottomColor(getColor(branding.getProperty(prefix + ".Border.BottomColor")));
			border.setLeftColor(getColor(branding.getProperty(prefix + ".Border.LeftColor")));
			border.setRightColor(getColor(branding.getProperty(prefix + ".Border.RightColor")));
			return border;
		} else if ("compound".equalsIgnoreCase(borderName)) {
			// Each half reads its type from prefix.Border.Outer or .Inner and uses that key as its
			// own prefix, so its settings sit under, e.g., X.Border.Outer.Border.Width. A half can
			// itself be compound.
			Border outer = getBorder(branding, prefix + ".Border.Outer", branding.getProperty(prefix + ".Border.Outer"),
					component);
			Border inner = getBorder(branding, prefix + ".Border.Inner", branding.getProperty(prefix + ".Border.Inner"),
					component);
			return BorderFactory.createCompoundBorder(outer, inner);
		} else {
			return BorderFactory.createEmptyBorder();
		}
	}

	// ---------------------------------------------------------------
	// Private Methods
	// ---------------------------------------------------------------

	private static int getPropertyInt(BrandingManager branding, String property) {
		// A missing key falls back to "0"; a non-numeric value throws NumberFormatException.
		return Integer.valueOf(branding.getProperty(property, "0"));
	}

	private static void doStylize(BrandingManager branding, JComponent component, String prefix) {
		// Foreground
		String foreground = branding.getProperty(prefix + ".Foreground");
		// A name is applied only if it resolves. Text components also get their caret color set to
		// the foreground.
		if ((foreground != null) && (getColor(foreground, component) != null)) {
			component.setForeground(getColor(foreground, component));
			if (component instanceof JTextComponent) {
				((JTextComponent) component).setCaretColor(getColor(foreground, component));
			}
		}
		// Background
		String background = branding.getProperty(prefix + ".Background");
		if ((background != null) && (getColor(background, component) != null)) {
			component.setBackground(getColor(background, component));
		}
		// Horizontal Alignment
		String horizontalAlignment = branding.getProperty(prefix + ".HorizontalAlignment");
		// The value is the numeric SwingConstants code, not a name, e.g. 0 for CENTER, 2 for LEFT,
		// 4 for RIGHT.
		if ((horizontalAlignment != null) && (component instanceof JLabel)) {
			((JLabel) component).setHorizontalAlignment(Integer.parseInt(horizontalAlignment));
		}
		// Opaque
		String opaque = branding.getProperty(prefix + ".Opaque");
		if (opaque != null) {
			component.setOpaque(Boolean.valueOf(opaque));
		}
		// Gradient Painting
		if (GradientPanel.class.isAssignableFrom(component.getClass())) {
			String effect = branding.getProperty(prefix + ".Effect");
			// A missing Effect counts as "flat" and turns gradient painting off, while "none"
			// keeps the panel's current setting.
			if ((effect == null) || "flat".equalsIgnoreCase(effect)) {
				((GradientPanel) component).setPainted(false);
			} else if ("none".equalsIgnoreCase(effect)) {
				// Do nothing
			} else if ("glossy".equalsIgnoreCase(effect)) {
				// Glossy first resets the background to the look-and-feel panel color, which
				// replaces any Background applied above; the start and end colors are derived from
				// that reset color.
				component.setBackground(UIManager.getColor("Panel.background"));
				((GradientPanel) component).setPainted(true);
				((GradientPanel) component).setOffset(0);
				// Vertical
				((GradientPanel) component).setDirection(1);
				((GradientPanel) component)
						.setStartColor(ColorUtils.brighter(component.getBackground(), 0.90f));
				((GradientPanel) component).setEndColor(ColorUtils.darker(component.getBackground(), 0.90f));
			} else if ("gradient".equalsIgnoreCase(effect)) {
				((GradientPanel) component).setPainted(true);
				// Gradient Start Color
				String startColor = branding.getProperty(prefix + ".Gradient.StartColor");
				if (startColor != null) {
					((GradientPanel) component).setStartColor(getColor(startColor, component));
				}
				// Gradient End Color
				String endColor = branding.getProperty(prefix + ".Gradient.EndColor");
				if (endColor != null) {
					((GradientPanel) component).setEndColor(getColor(endColor, component));
				}
				// Gradient Offset
				String offset = branding.getProperty(prefix + ".Gradient.Offset");
				if (offset != null) {
					((GradientPanel) component).setOffset(Integer.valueOf(offset));
				}
				// Gradient Direction (0 = horizontal, 1 = vertical, 2 = diagonal)
				String direction = branding.getProperty(prefix + ".Gradient.Direction");
				// Any other value, including "horizontal", selects direction 0.
				if (direction != null) {
					if ("diagonal".equalsIgnoreCase(direction)) {
						((GradientPanel) component).setDirection(2);
					} else if ("vertical".equalsIgnoreCase(direction)) {
						((GradientPanel) component).setDirection(1);
					} else {
						((GradientPanel) component).setDirection(0);
					}
				}
			}
		}
		// Hover Color
		if (component instanceof HoverButton) {
			// Hover Color
			Color hoverColor = getColor(branding.getProperty(prefix + ".HoverColor"), component);
			// Gradient painting on the button is set every time, so a missing or non-glossy Effect
			// turns it off.
			if (hoverColor != null) {
				((HoverButton) component).setHoverColor(getColor(branding.getProperty(prefix
						+ ".HoverColor"), component));
			}
			((HoverButton) component).setPaintGradient("glossy".equalsIgnoreCase(branding.getProperty(prefix
					+ ".Effect")));
		}
		// Layout
		LayoutManager layout = component.getLayout();
		// The setters are found by reflection, so any layout with these methods works: FlowLayout
		// has all three, BorderLayout only the gaps. getMethod throws instead of returning null. A
		// layout without setHgap therefore skips all three, while one without setAlignment still
		// gets its gaps, because they are applied first. A bad number also silently ends the step.
		if (layout != null) {
			try {
				// HGap
				Method hgapField = layout.getClass().getMethod("setHgap", int.class);
				if (hgapField != null) {
					String hgap = branding.getProperty(prefix + ".HGap");
					if (hgap != null) {
						hgapField.invoke(layout, new Integer(hgap));
					}
				}
				// VGap
				Method vgapField = layout.getClass().getMethod("setVgap", int.class);
				if (vgapField != null) {
					String vgap = branding.getProperty(prefix + ".VGap");
					if (vgap != null) {
						vgapField.invoke(layout, new Integer(vgap));
					}
				}
				// Alignment
				Method alignmentField = layout.getClass().getMethod("setAlignment", int.class);
				if (alignmentField != null) {
					String align = branding.getProperty(prefix + ".LayoutAlignment");
					if (align != null) {
						alignmentField.invoke(layout, new Integer(align));
					}
				}
			} catch (Exception ex) {
				// ignore
			}
		}
		// List Selection Color
		if (component instanceof JList) {
			// Selection Background Color
			String selectionBackground = branding.getProperty(prefix + ".SelectionBackground");
			if ((selectionBackground != null) && (getColor(selectionBackground, component) != null)) {
				((JList) component).setSelectionBackground(getColor(selectionBackground, component));
			}
			// Selection Foreground Color
			String selectionForeground = branding.getProperty(prefix + ".SelectionForeground");
			if ((selectionForeground != null) && (getColor(selectionForeground, component) != null)) {
				((JList) component).setSelectionForeground(getColor(selectionForeground, component));
			}
		}
		// Font Resource
		String fontResource = branding.getProperty(prefix + ".Font.BrandingResource");
		if (fontResource != null) {
			try {
				// The font bytes are read through loadImage, and the font takes the component's
				// current size and style. Name, Size and Style keys read later override it, so
				// their order matters.
				Font font = Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(branding
						.loadImage(fontResource)));
				Font before = component.getFont();
				// The cast is required: deriveFont(int) sets the style, while deriveFont(float)
				// sets the size.
				font = font.deriveFont((float) before.getSize());
				font = font.deriveFont(before.getStyle());
				component.setFont(font);
			} catch (Exception ex) {
				LOG.error("Error in loading font: " + ex.getMessage(), ex);
			}
		}
		// Font
		String fontName = branding.getProperty(prefix + ".Font.Name");
		if (fontName != null) {
			Font before = component.getFont();
			// Keeps the current style and size and changes only the family.
			component.setFont(new Font(fontName, before.getStyle(), before.getSize()));
		}
		// Font Size
		String fontSize = branding.getProperty(prefix + ".Font.Size");
		if (fontSize != null) {
			// Parsed as a float, so fractional sizes such as 11.5 are allowed.
			component.setFont(component.getFont().deriveFont(Float.parseFloat(fontSize)));
		}
		// Font Style
		String fontStyle = branding.getProperty(prefix + ".Font.Style");
		if (fontStyle != null) {
			int style = getFontStyle(fontStyle);
			component.setFont(component.getFont().deriveFont(style));
		}
		// Border Type (empty, etched, lowered, raised, beveled, line, etc.)
		String borderName = branding.getProperty(prefix + ".Border");
		if (borderName != null) {
			Border border = getBorder(branding, prefix, borderName, component);
			if (border != null) {
				component.setBorder(border);
			}
		}
		// Menu Item Attributes
		if (JMenuItem.class.isAssignableFrom(component.getClass())) {
			String selectionBackground = branding.getProperty(prefix + ".SelectionBackground");
			if (selectionBackground != null) {
				// Stored as client properties under these keys rather than applied directly.
				// Unlike the list branch, a name that does not resolve stores null.
				component.putClientProperty("MenuItem.selectionBackground", getColor(selectionBackground, component));
			}
			String selectionForeground = branding.getProperty(prefix + ".SelectionForeground");
			if (selectionForeground != null) {
				component.putClientProperty("MenuItem.selectionForeground", getColor(selectionForeground, component));
			}
		}
		// Button Margins
		if (AbstractButton.class.isAssignableFrom(component.getClass())) {
			// Only the sides whose key is present change; the edited Insets is passed back through
			// setMargin so the button applies it.
			Insets margin = ((AbstractButton) component).getMargin();
			// Margin Top
			String marginTop = branding.getProperty(prefix + ".Margin.Top");
			if (marginTop != null) {
				margin.top = Integer.valueOf(marginTop);
			}
			// Margin Bottom
			String marginBottom = branding.getProperty(prefix + ".Margin.Bottom");
			if (marginBottom != null) {
				margin.bottom = Integer.valueOf(marginBottom);
			}
			// Margin Left
			String marginLeft = branding.getProperty(prefix + ".Margin.Left");
			if (marginLeft != null) {
				margin.left = Integer.valueOf(marginLeft);
			}
			// Margin Right
			String marginRight = branding.getProperty(prefix + ".Margin.Right");
			if (marginRight != null) {
				margin.right = Integer.valueOf(marginRight);
			}
			((AbstractButton) component).setMargin(margin);
		}
	}

}
