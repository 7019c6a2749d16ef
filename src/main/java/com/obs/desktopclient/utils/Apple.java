/*
 * Maps a filesystem path to a device identifier on macOS by running system_profiler twice and
 * parsing its XML output. The first run lists the available data types. If storage data is
 * offered, the second run asks only for it, and the results are keyed by volume UUID. Otherwise
 * the second run asks for every listed type not stripped out, and the results are keyed by serial
 * number. A SAX handler fills a map from mount point to identifier, ordered longest mount point
 * first. The first mount point that prefixes the path wins.
 */
package com.obs.desktopclient.utils;

import com.obs.utils.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

public final class Apple {
	private static Logger LOG = new Logger(Apple.class.getName());

	/**
	 * Returns a device identifier (e.g. serial number, UUID) for the location on disk. 
	 * @param pathname The filesystem path to match device identifier for.
	 * @return A String containing the device identifier for the given filesystem path.
	 */
	public static String getDeviceIdentifier(String pathname) {
		InputStream inputStream = null;
		InputStream errorStream = null;
		OutputStream outputStream = null;
		try {
			// Only the list of data types is needed here. Its stdout is read in full before the
			// process is destroyed.
			Process process = Runtime.getRuntime().exec("system_profiler -listDataTypes");

			inputStream = process.getInputStream();
			errorStream = process.getErrorStream();
			outputStream = process.getOutputStream();

			// A daemon thread drains stderr so the child cannot block on a full error pipe while
			// stdout is read.
			slurp(errorStream);

			String output = toString(inputStream);
			boolean useUUID = true;

			// When storage data is available, only that type is queried and the UUID handler is
			// chosen. Otherwise useUUID becomes false and the serial-number handler is used.
			if (output.contains("SPStorageDataType")) {
				output = "SPStorageDataType";
			}
			else {
				useUUID = false;
				// Newlines become spaces so the remaining type names form one space-separated
				// list. exec splits that list into separate arguments for the second run.
				output = output.replace("\n", " ");
				output = output.replace("\r", " ");
				output = output.replace("Available Datatypes:", "");
				output = output.replace("SPPowerDataType", "");
				output = output.replace("SPLogsDataType", "");
				output = output.replace("SPFrameworksDataType", "");
				output = output.replace("SPExtensionsDataType", "");
				output = output.replace("SPApplicationsDataType", "");
				output = output.replace("SPPrefPaneDataType", "");
				output = output.replace("SPPrintersSoftwareDataType", "");
				output = output.replace("SPPrintersSoftwareDataType", "");
				output = output.replace("SPSoftwareDataType", "");
				output = output.replace("SPConfigurationProfileDataType", "");
				output = output.replace("SPPrintersDataType", "");
				output = output.replace("SPMemoryDataType", "");
				output = output.replace("SPInstallHistoryDataType", "");
				output = output.replace("SPDisplaysDataType", "");
				output = output.replace("SPFontsDataType", "");
				output = output.replace("SPFirewallDataType", "");
				output = output.replace("SPDiscBurningDataType", "");
				output = output.replace("SPDisabledSoftwareDataType", "");
				output = output.replace("SPDiagnosticsDataType", "");
				output = output.replace("SPDeveloperToolsDataType", "");
				output = output.replace("SPComponentDataType", "");
				output = output.replace("SPCameraDataType", "");
				output = output.replace("SPAudioDataType", "");
				output = output.replace("SPPowerDataType", "");
				output = output.replace("SPPowerDataType", "");
				output = output.replace("SPPowerDataType", "");
			}

			inputStream.close();
			errorStream.close();
			outputStream.close();
			process.destroy();

			// The second run uses the XML output, which the SAX handlers below parse.
			process = Runtime.getRuntime().exec("system_profiler -xml " + output);

			inputStream = process.getInputStream();
			errorStream = process.getErrorStream();
			outputStream = process.getOutputStream();

			slurp(errorStream);

			String deviceIdentifier = getDeviceIdentifier(pathname, inputStream, useUUID);

			inputStream.close();
			errorStream.close();
			outputStream.close();
			process.destroy();

			return deviceIdentifier;
		}
		catch (IOException e) {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			}
			catch (Throwable ignored) {
			}

			try {
				if (errorStream != null) {
					errorStream.close();
				}
			}
			catch (Throwable ignored) {
			}

			try {
				if (outputStream != null) {
					outputStream.close();
				}
			}
			catch (Throwable ignored) {
			}
		}

		// This returns null when either run throws an IOException. Other exceptions are not caught
		// here.
		return null;
	}

	private static String toString(InputStream input) throws IOException {
		StringWriter sw = new StringWriter();
		copy(new InputStreamReader(input, "UTF-8"), sw);
		return sw.toString();
	}

	private static long copy(Reader input, Writer output) throws IOException {
		char[] buffer = new char[1024];
		long count = 0L;
		int n = 0;
		while ((n = input.read(buffer)) > 0) {
			output.write(buffer, 0, n);
			count += n;
		}
		return count;
	}

	/**
	 * The daemon thread reads and discards bytes until end of stream or an error. It never delays
	 * JVM exit.
	 */
	private static void slurp(final InputStream in) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] bytes = new byte[100];
					while (in.read(bytes) >= 0) {
					}
				}
				catch (Throwable t) {}
			}
		});
		thread.setDaemon(true);
		thread.start();

	}

	private Apple() {
	}

	/**
	 * Parses a system_profiler XML stream and returns the identifier for the longest mount point
	 * that prefixes pathname. It returns null on any parse error or when no mount point matches.
	 * Disabling external entities keeps the parser from fetching outside content.
	 */
	public static String getDeviceIdentifier(String pathname, InputStream systemProfile, boolean useUUID) {

		try {
			InputSource inputSource = new InputSource(systemProfile);

			XMLReader xmlReader = XMLReaderFactory.createXMLReader();
			xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SystemProfileHandler systemProfileHandler = useUUID ? new UUIDSystemProfileHandler() : new SerialNumberSystemProfileHandler();

			xmlReader.setContentHandler(systemProfileHandler);
			xmlReader.parse(inputSource);

			TreeMap<String, String> mountPoints = systemProfileHandler.getMountPoints();

			// Iteration follows the map's order, longest key first. For "/Volumes/Data/x", the key
			// "/Volumes/Data" is tried before "/", so the more specific volume wins. The test is a
			// plain string prefix match.
			for (Map.Entry<String, String> entry : mountPoints.entrySet()) {
				String mountPoint = entry.getKey();

				if (pathname.startsWith(mountPoint)) {
					String deviceIdentifier = entry.getValue();
					return deviceIdentifier;
				}
			}
		}
		catch (SAXException e) {
		}
		catch (Throwable e) {}

		return null;
	}

	private static class SystemProfileHandler extends DefaultHandler {
		/**
		 * Longer keys sort first, and keys of equal length sort lexically. The comparator returns
		 * 0 only for equal strings, so distinct mount points are never merged.
		 */
		protected TreeMap<String, String> _mountPointToDeviceIdentifier = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int diff = o2.length() - o1.length();
				return diff != 0 ? diff : o1.compareTo(o2);
			}
		});

		public TreeMap<String, String> getMountPoints() {
			return _mountPointToDeviceIdentifier;
		}
	}

	private static class UUIDSystemProfileHandler extends SystemProfileHandler {
		private boolean _inKey;
		private boolean _inString;

		/**
		 * This is -1 before the first dict is opened, so the outermost dict is depth 0. Mount
		 * points and UUIDs are collected per depth so that nested dicts do not mix their values.
		 */
		private int _currentDictionaryDepth = -1;

		private boolean _grabMountPoint;
		private boolean _grabUUID;

		private Map<Integer, String> _currentMountPoints = new HashMap<Integer, String>();
		private Map<Integer, String> _currentUUIDs = new HashMap<Integer, String>();
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			// Each element start clears the text flags. Any element other than key or string also
			// cancels a pending grab, so a mount_point or volume_uuid key is honoured only when
			// its string follows directly.
			_inKey = false;
			_inString = false;

			if ("dict".equalsIgnoreCase(localName)) {
				_currentDictionaryDepth++;
			}
			if ("key".equalsIgnoreCase(localName)) {
				_inKey = true;
			} else if ("string".equalsIgnoreCase(localName)) {
				_inString = true;
			} else {
				_grabMountPoint = false;
				_grabUUID = false;
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			// When a dict closes, its mount point is recorded only if both values were found at
			// this depth and neither is empty, with "UUID" prefixed to the UUID. That depth's
			// entries are then cleared before the depth decreases.
			if ("dict".equalsIgnoreCase(localName)) {
				String mountPoint = _currentMountPoints.get(_currentDictionaryDepth);
				String UUID = _currentUUIDs.get(_currentDictionaryDepth);

				if (mountPoint != null && UUID != null && !mountPoint.isEmpty() && !UUID.isEmpty()) {
					_mountPointToDeviceIdentifier.put(mountPoint, "UUID" + UUID);
				}

				_currentMountPoints.remove(_currentDictionaryDepth);
				_currentUUIDs.remove(_currentDictionaryDepth);

				_currentDictionaryDepth--;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			String value = new String(ch, start, length);
			// The text of a key element arms a grab. The text of the next string element is stored
			// under the current dict depth.
			if (_inKey) {
				if ("mount_point".equalsIgnoreCase(value)) {
					_grabMountPoint = true;
				}
				else if ("volume_uuid".equalsIgnoreCase(value)) {
					_grabUUID = true;
				}
			} else if (_inString) {
				if (_grabMountPoint) {
					_currentMountPoints.put(_currentDictionaryDepth, value);
					_grabMountPoint = false;
				} else if (_grabUUID) {
					_currentUUIDs.put(_currentDictionaryDepth, value);
					_grabUUID = false;
				}
			}
		}

	}

	private static class SerialNumberSystemProfileHandler extends SystemProfileHandler {
		/**
		 * This handler keeps its own map with the same longest-first ordering and returns it from
		 * getMountPoints. The inherited map stays empty.
		 */
		private TreeMap<String, String> _mountPointToSerialNumber = new TreeMap<String, String>(new Comparator<String>() {
			@Override
			public int compare(String o1, String o2) {
				int diff = o2.length() - o1.length();
				return diff != 0 ? diff : o1.compareTo(o2);
			}
		});

		private boolean _inKey;
		private boolean _inString;

		private boolean _grabMountPoint;
		private boolean _grabSerialNumber;

		private String _lastSerialNumber;


		public TreeMap<String, String> getMountPoints() {
			return _mountPointToSerialNumber;
		}


		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes)
				throws SAXException {
			_inKey = false;
			_inString = false;

			if ("key".equalsIgnoreCase(localName)) {
				_inKey = true;
			} else if ("string".equalsIgnoreCase(localName)) {
				_inString = true;
			} else {
				_grabMountPoint = false;
				_grabSerialNumber = false;
			}
		}

		/* (non-Javadoc)
		 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
		 */
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// The text is trimmed, so whitespace around a key or value does not stop the match.
			String value = new String(ch, start, length).trim();

			if (_inKey) {
				if ("mount_point".equalsIgnoreCase(value)) {
					_grabMountPoint = true;
				}
				else if ("d_serial_num".equalsIgnoreCase(value)) {
					_grabSerialNumber = true;
				}
				else if ("device_serial".equalsIgnoreCase(value)) {
					_grabSerialNumber = true;
				}
			} else if (_inString) {
				if (_grabMountPoint) {
					// A mount point pairs with the most recent serial number seen before it, and
					// that serial number is then cleared. A mount point with no serial number
					// before it maps to null.
					_mountPointToSerialNumber.put(value, _lastSerialNumber);
					_lastSerialNumber = null;
					_grabMountPoint = false;
				} else if (_grabSerialNumber) {
					_lastSerialNumber = value;
					_grabSerialNumber = false;
				}
			}
		}
	}
}
