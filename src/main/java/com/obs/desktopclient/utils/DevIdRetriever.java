package com.obs.desktopclient.utils;

import com.obs.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;
import java.util.TreeSet;

/**
 * provides loose mechanisms to translate a file path into a serial number of
 * the device on which it resides.
 * 
 */
public class DevIdRetriever {

	/**
	 * an instance of a Logger
	 * 
	 */
	private static final Logger LOG = new Logger(DevIdRetriever.class.getName());

	/**
	 * the shell command to spawn in order to retrieve the system's information
	 * 
	 */
	protected static final String MAC_SHELL_CMD = "system_profiler -xml";

	/**
	 * holds predefined list of data types relevant to our needs. anything not
	 * included within is ignored.
	 * 
	 */
	protected static final TreeSet<String> RELEVANT_DATA_TYPES;

	static {
		// Each _dataType value is matched exactly and case-sensitively against these entries.
		RELEVANT_DATA_TYPES = new TreeSet<String>();
		RELEVANT_DATA_TYPES.add("SPUSBDataType");
		RELEVANT_DATA_TYPES.add("SPSerialATADataType");
		RELEVANT_DATA_TYPES.add("SPParallelATADataType");
		RELEVANT_DATA_TYPES.add("SPParallelSCSIDataType");
		RELEVANT_DATA_TYPES.add("SPNetworkVolumeDataType");
	}

	/**
	 * the list of values that we seek (same values may be associated with
	 * different keys)
	 * 
	 */
	protected static final TreeSet<String> RELEVANT_STRING_VALUE_KEYS;

	static {
		RELEVANT_STRING_VALUE_KEYS = new TreeSet<String>();
		// Entries are whole trimmed lines, so a key matches only when "<key>...</key>" is alone on
		// its line.
		RELEVANT_STRING_VALUE_KEYS.add("<key>_dataType</key>");
		RELEVANT_STRING_VALUE_KEYS.add("<key>device_serial</key>");
		RELEVANT_STRING_VALUE_KEYS.add("<key>serial_num</key>");
		RELEVANT_STRING_VALUE_KEYS.add("<key>mount_point</key>");
	}

	/**
	 * key in pairs of interest which matches the serial.
	 * 
	 */
	protected static final String DEV_ID = "DEV_ID";

	/**
	 * reads one line at a time as it needs it from the spawned process (as
	 * opposed to loading it all in memory at once and iterating it right after
	 * that).
	 * 
	 */
	protected BufferedReader _clsBufferedReader;

	/**
	 * used to count the # of lines read by the BufferedReader.
	 * 
	 */
	protected int _nLineNumInReader;

	/**
	 * the spawned process, if any.
	 * 
	 */
	private Process _clsProcess;

	/**
	 * protected c'tor
	 * 
	 */
	protected DevIdRetriever() {
		super();
	}

	/**
	 * spawn a process for the command/reader and initialize the reader for
	 * handling the process' stdin/stdout pipe.
	 * 
	 * @return false if handling failed anywhere along the way.
	 * 
	 */
	protected boolean initReaderForSpawnedProcess() {
		try {
			LOG.debug("Spawning process [" + DevIdRetriever.MAC_SHELL_CMD + "] ...");
			// The command string is split on spaces, so "system_profiler" runs with the argument
			// "-xml" and no shell. Only stdout is read; stderr goes to this process' stderr.
			Process clsProcess = new ProcessBuilder(DevIdRetriever.MAC_SHELL_CMD.split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
			_clsProcess = clsProcess;
			LOG.debug(clsProcess);
			LOG.debug("Initializing reader ...");
			_clsBufferedReader = new BufferedReader(new InputStreamReader(clsProcess.getInputStream()));
			LOG.debug(" ... Done initializing reader");
			return true;
		} catch (Throwable clsThrowable) {
			// Any failure, including a missing command, is reported as false; _clsBufferedReader
			// then keeps its previous value.
			LOG.fatal("Exception during process' output reader initialization", clsThrowable);
			return false;
		}
	}

	/**
	 * set the reader to an existing file, for debugging.
	 * 
	 * @param strFilename
	 *            input
	 * @return false if file's reader failed to initialize
	 * 
	 */
	protected boolean initReaderForFile(String strFilename) {
		try {
			_clsBufferedReader = new BufferedReader(new FileReader(strFilename));
			// An empty file gives ready() false and is rejected before scanning.
			if (_clsBufferedReader.ready()) {
				return true;
			} else {
				LOG.debug("BufferedReader.ready() returned false -> aborting");
				return false;
			}
		} catch (Throwable clsThrowable) {
			LOG.fatal("Exception during file reader initialization", clsThrowable);
			return false;
		}
	}
	
	/**
	 * read a line from the reader, trimmed
	 * 
	 * @return up to the first line separator ('\n'), or null at end of input
	 *         or on error
	 * 
	 */
	protected String readLine() {
		try {
			String strLine = _clsBufferedReader.readLine();
			// The counter also advances on the final null read, so it ends one above the number of
			// lines returned.
			++_nLineNumInReader;
			// Trimming strips indentation so that tag lines compare whole in digestContent.
			return (strLine == null) ? null : strLine.trim();
		} catch (Throwable clsThrowable) {
			LOG.fatal("Exception during a request to read a line", clsThrowable);
			// A read error ends the scan the same way end of input does.
			return null;
		}
	}

	/**
	 * close the reader and end the spawned process, if any.
	 * 
	 */
	private void releaseReader() {
		try {
			if (_clsBufferedReader != null) {
				_clsBufferedReader.close();
			}
		} catch (Throwable clsThrowable) {
			LOG.fatal("Exception during reader close", clsThrowable);
		}
		if (_clsProcess != null) {
			_clsProcess.destroy();
			_clsProcess = null;
		}
	}

	/**
	 * scan and arrange into a tree structure all contents by key-value pairs.
	 * expecting the value not to be to a key that reoccurs down within the same
	 * branch.
	 * 
	 * @return a tree consisting of parent and child nodes, and populated with
	 *         anything and everything obtained from reader in form of key-value
	 *         pairs.
	 * 
	 */
	protected InfoAsPair fullScan() {
		// All lines are buffered first because digestContent looks one line ahead by index.
		LinkedList<String> llReaderResult = new LinkedList<String>();
		for (String strLine = readLine(); strLine != null; strLine = readLine()) {
			llReaderResult.addLast(strLine);
		}
		releaseReader();
		LOG.debug("read # of lines [" + llReaderResult.size() + "]");

		InfoAsPair clsInfoAsPairs = digestContent(llReaderResult);

		// digestContent returns its cursor, which is the root only when every <dict> was closed;
		// getRoot makes a trailing unclosed dict harmless.
		return clsInfoAsPairs.getRoot();
	}
	
	/**
	 * convert the given lines into key-value pairs arranged in a tree
	 * structure, keeping only the relevant ones.
	 * 
	 * the underlying assumption is that each relevant sequence of data, begins
	 * with a <dict> token, and results with </dict>.
	 * 
	 * @return the root level node whose child (can be both a child and the
	 *         parent of that childs' children) contains <string> markups.
	 * 
	 */
	protected final InfoAsPair digestContent(LinkedList<String> llContentIn) {
		LOG.debug("# of entries before digestion [" + llContentIn.size() + "]");

		/*
		 * parse output into key-value pairs in a tree-like structure so that
		 * an entry's children may be reached easily
		 */
		InfoAsPair clsInfoAsPair = new InfoAsPair(null, "root", "root");

		final String strDictOpen = "<dict>";
		final String strDictClose = "</dict>";
		final String strKeyTagOpen = "<key>";
		final String strKeyTagClose = "</key>";
		final String strStringTagOpen = "<string>";
		final String strStringTagClose = "</string>";

		final int nKeyTagOpenLen = strKeyTagOpen.length();
		final int nKeyTagCloseLen = strKeyTagClose.length();
		final int nStringTagOpenLen = strStringTagOpen.length();
		final int nStringTagCloseLen = strStringTagClose.length();

		for (int i = 0, len = llContentIn.size(); i < len; ++i) {
			String strCurLine = llContentIn.get(i);
			// Lines are compared whole after trimming, so each tag must stand alone on its line.
			// Every <dict> opens a node with null key and value, and every </dict> moves back to
			// the parent. The tags must balance: an unmatched </dict> at the root leaves the
			// cursor null.
			if (strCurLine.equals(strDictOpen)) {
				/* move into a nested level (child of this level) */
				clsInfoAsPair = clsInfoAsPair.addAndGetChild(null, null);
			} else if (strCurLine.equals(strDictClose)) {
				/* move back up to this levels' parents */
				clsInfoAsPair = clsInfoAsPair.getParent();
			} else if (RELEVANT_STRING_VALUE_KEYS.contains(strCurLine)) {
				/*
				 * found a key that we seek, but need to know the associated
				 * value, too
				 */
				if ((i + 1) < llContentIn.size()) {
					String strNextLine = llContentIn.get(i + 1);
					// The value must be one line starting with <string> and ending with </string>;
					// otherwise the key is dropped and the next line is parsed normally. For
					// example, "<string>ABC123</string>" (length 23) gives substring(8, 23 - 9) =
					// "ABC123".
					if (strNextLine.startsWith(strStringTagOpen) && strNextLine.endsWith(strStringTagClose)) {
						// Both serial keys are stored under DEV_ID, so lookups need not know which
						// one the device reported. If a node has both, getChildByKey returns
						// whichever came first.
						if (strCurLine.equals("<key>device_serial</key>") || strCurLine.equals("<key>serial_num</key>")) {
							clsInfoAsPair.addChild(DEV_ID, strNextLine.substring(nStringTagOpenLen, strNextLine.length() - nStringTagCloseLen).trim());
						} else {
							clsInfoAsPair.addChild(strCurLine.substring(nKeyTagOpenLen, strCurLine.length() - nKeyTagCloseLen).trim(),
									strNextLine.substring(nStringTagOpenLen, strNextLine.length() - nStringTagCloseLen).trim());
						}
						// Skip the value line so it is not examined again as a key or tag.
						++i;
					}
				}
			}
		}
		LOG.debug("# of entries after digestion stage 1 of 3 (populate from reader with initial filtering) [" + clsInfoAsPair.countFamily() + "]");

		/*
		 * the relevant level where omitting irrelevant data types is required
		 */
		final int nL2DataType = 2;
		// Level 2 means the _dataType pairs that are direct children of level-1 dicts. getRoot is
		// needed because the cursor is the root only when tags balance. Stage 3 runs after this so
		// that nodes emptied by the filter are trimmed too.
		clsInfoAsPair.getRoot().filterChildrenByValue("_dataType", RELEVANT_DATA_TYPES, nL2DataType);
		LOG.debug("# of entries after digestion stage 2 of 3 (trimming irrelevant data types) [" + clsInfoAsPair.countFamily() + "]");

		/*
		 * now that omitted irrelevant data types, remove any entries that are
		 * now empty
		 */
		clsInfoAsPair.getRoot().trimEmptyBranches();
		LOG.debug("# of entries after digestion stage 3 of 3 (trimming empty branches) [" + clsInfoAsPair.countFamily() + "]");

		/* show what we got so far */
		clsInfoAsPair.getRoot().toConsoleAsTree("    ");

		return clsInfoAsPair;
	}

	/**
	 * utilizes pre-digested content and returns the device ID.
	 * 
	 * @param clsInfoAsPairRoot
	 *            data
	 * @param strMountPoint
	 *            to search for
	 * @return the value beneath the DEV_ID key which is a child of mount_point
	 *         entries with the value found by clsInfoAsPairRoot.
	 * 
	 */
	protected String getDevIDForMountPoint(InfoAsPair clsInfoAsPairRoot, String strMountPoint) {
		/* scan children for mount-point, get its parent (nodes are paired as child/parent) */
		InfoAsPair clsInfoAsPairMountPoint = clsInfoAsPairRoot.getRoot().getChildByValue(InfoAsPair.L5_MOUNT_POINT, strMountPoint);
		// The match is the level-5 mount_point pair. Its parent is the level-4 dict, and that
		// dict's parent is the level-3 node, whose direct DEV_ID child (level 4) is returned. A
		// serial placed anywhere else in the tree is not found.
		if ((strMountPoint == null) || (clsInfoAsPairMountPoint == null)) {
			/* mount-point not found */
			return null;
		} else {
			/* get this one's parent because its child is the mount-point */
			clsInfoAsPairMountPoint = clsInfoAsPairMountPoint.getParent();

			/* get this one's parent because its child is the device ID */
			clsInfoAsPairMountPoint = clsInfoAsPairMountPoint.getParent();

			/* get the mount-point's DEV_ID */
			InfoAsPair clsInfoAsPairDevID = clsInfoAsPairMountPoint.getChildByKey(DEV_ID);
			return (clsInfoAsPairDevID == null) ? null : clsInfoAsPairDevID._strValue;
		}
	}

	/**
	 * get a device ID by scanning the reader's content.
	 * 
	 * @param strPath
	 *            to search for
	 * @return serial number of the device holding input path
	 * 
	 */
	protected String getDevIDForPathImpl(String strPath) {
		String strCanonicalPath = null;
		try {
			/* transform to canonical path to avoid symbolic links */
			File clsFile = new File(strPath);
			// getCanonicalPath also turns relative paths such as "." into absolute ones before the
			// prefix match.
			strCanonicalPath = clsFile.getCanonicalPath();
			LOG.info("translated input path from [" + strPath + "] to [" + strCanonicalPath + "]");
		} catch (Throwable clsThrowable) {
			/* use the regular non-canonical path as workaround */
			strCanonicalPath = strPath;
			LOG.fatal("Error: failed to translate input path [" + strPath + "] to a canonical path; using input path as is", clsThrowable);
		}

		/* get mapped contents */
		InfoAsPair clsInfoAsPairRoot = fullScan();

		/* get available mount points */
		LinkedList<String> llSystemMountPoints = new LinkedList<String>();
		clsInfoAsPairRoot.collectValuesForLevel(InfoAsPair.L5_MOUNT_POINT, llSystemMountPoints);
		// The longest-prefix choice below depends on this ascending order.
		Collections.sort(llSystemMountPoints);
		LOG.debug("Found the following [" + llSystemMountPoints.size() + "] mount points: " + llSystemMountPoints);

		/* identify mount-point by matching path beginning */
		String strMountPoint = null;
		// The list is sorted ascending and the last match is kept, so the longest matching mount
		// point wins. A prefix always sorts before any longer string that begins with it. For
		// example, for "/Volumes/KINGSTON/a" both "/" and "/Volumes/KINGSTON" match, and
		// "/Volumes/KINGSTON" comes later.
		for (int i = 0, len = llSystemMountPoints.size(); i < len; ++i) {
			if (strCanonicalPath.startsWith(llSystemMountPoints.get(i))) {
				strMountPoint = llSystemMountPoints.get(i);
			}
		}
		LOG.debug("Identified [" + strMountPoint + "] as mount point of [" + strCanonicalPath + "]");

		return getDevIDForMountPoint(clsInfoAsPairRoot, strMountPoint);
	}

	/**
	 * get device id.
	 * 
	 * @param strPath
	 *            of file whose device id we'd like to get
	 * @return that device's id
	 * 
	 */
	public static String getDevIDForPath(String strPath) {
		// Null or blank paths are rejected, and the path is trimmed before use.
		if (strPath == null) {
			throw new IllegalArgumentException("Path arg may not be null");
		}
		if (strPath.trim().length() == 0) {
			throw new IllegalArgumentException("Path arg may not be empty");
		}

		DevIdRetriever clsDevIdRetriever = new DevIdRetriever();
		clsDevIdRetriever.initReaderForSpawnedProcess();
		String strDevID = clsDevIdRetriever.getDevIDForPathImpl(strPath.trim());

		return strDevID;
	}

	/**
	 * @param argv
	 *            from console
	 * 
	 */
	public static void main(String[] argv) {
		LOG.debug("argv.len [" + argv.length + "]");

		DevIdRetriever clsDevIdRetriever = new DevIdRetriever();
		if (argv.length == 1) {
			// With one argument, that file is parsed in place of the command's output, and a fixed
			// list of mount points is looked up.
			clsDevIdRetriever.initReaderForFile(argv[0]);

			InfoAsPair clsInfoAsPairRoot = clsDevIdRetriever.fullScan();

			/* only testing filtering now */
			final String strMountPoints[] = {
					"/",
					"/Volumes/KINGSTON",
					"/Volumes/DISK_IMG 2", "/Volumes/DISK_IMG 1", "/Volumes/DISK_IMG",
					"/Volumes/PARTITION 1", "/Volumes/PARTITION 2", "/Volumes/PARTITION 3" };
			for (int i = 0, len = strMountPoints.length; i < len; ++i) {
				LOG.debug("MountPoint [" + strMountPoints[i] + "], DevID [" + clsDevIdRetriever.getDevIDForMountPoint(clsInfoAsPairRoot, strMountPoints[i]) + "]");
			}
		} else {
			clsDevIdRetriever.initReaderForSpawnedProcess();
			// Otherwise the command is run live, and "." resolves to the canonical current working
			// directory.
			LOG.debug("path [" + "." + "], DevID [" + clsDevIdRetriever.getDevIDForPathImpl(".") + "]");
		}
	}

	/**
	 * @param strA
	 *            to compare
	 * @param strB
	 *            to compare
	 * @return true if both are null, or both are equal
	 * 
	 */
	private boolean compareStrings(String strA, String strB) {
		// Two nulls count as equal, so searching for a null key or value matches nodes that have
		// none, such as dict nodes.
		return (strA == null) ? (strB == null) : (strA.equals(strB));
	}

	/**
	 * a class that associates pairs of string values of key and value
	 * 
	 */
	private class InfoAsPair {

		/**
		 * the key of the relevant key-value pair
		 * 
		 */
		private final String _strKey;

		/**
		 * the value of the relevant key-value pair
		 * 
		 */
		private final String _strValue;

		/**
		 * the level number within this tree
		 * 
		 */
		private final int _nLevel;

		/**
		 * @param clsInfoAsPairParent
		 *            this instance's parent
		 * @param strKey
		 *            of relevant key-value pair
		 * @param strValue
		 *            of relevant key-value pair
		 * 
		 */
		private InfoAsPair(InfoAsPair clsInfoAsPairParent, String strKey, String strValue) {
			super();
			_clsInfoAsPairParent = clsInfoAsPairParent;
			_strKey = strKey;
			_strValue = strValue;

			InfoAsPair clsInfoAsPairParentTmp = _clsInfoAsPairParent;
			int nLevel = 0;
			// The level is the number of ancestors and is fixed at construction, since the parent
			// is final. Root is 0, the first <dict> is 1, and a pair inside it is 2.
			while (clsInfoAsPairParentTmp != null) {
				++nLevel;
				clsInfoAsPairParentTmp = clsInfoAsPairParentTmp.getParent();
			}
			_nLevel = nLevel;

			_llChildren = new LinkedList<InfoAsPair>();
		}

		/**
		 * add a child infoaspair and get it.
		 * 
		 * @param strKey
		 *            of relevant key-value pair
		 * @param strValue
		 *            of relevant key-value pair
		 * @return the child that was just added
		 * 
		 */
		private InfoAsPair addAndGetChild(String strKey, String strValue) {
			_llChildren.addLast(new InfoAsPair(this, strKey, strValue));
			// addLast appends at the tail, so getLast is the node just added.
			return _llChildren.getLast();
		}

		/**
		 * add a child without getting it.
		 * 
		 * @param strKey
		 *            of relevant key-value pair
		 * @param strValue
		 *            of relevant key-value pair
		 * 
		 */
		private void addChild(String strKey, String strValue) {
			_llChildren.addLast(new InfoAsPair(this, strKey, strValue));
		}

		/**
		 * get this node's parent.
		 * 
		 * @return this node's parent, or null for the root
		 * 
		 */
		private InfoAsPair getParent() {
			return _clsInfoAsPairParent;
		}

		/**
		 * collect all values that match the specified level number. recursion
		 * ends at the nearest branch-end that is deeper than required.
		 * 
		 * @param nMatchLevel
		 *            required to match
		 * @param llLevelValues
		 *            output list to be filled when nMatchLevel is found
		 * 
		 */
		private void collectValuesForLevel(int nMatchLevel, LinkedList<String> llLevelValues) {
			// Only values at exactly nMatchLevel are collected. Null values (dict nodes) are
			// skipped, and duplicates are kept once, in first-seen order.
			if (_nLevel > nMatchLevel) {
				/* got picked up within an irrelevant branch, abort */
				return;
			} else {
				if (_nLevel < nMatchLevel) {
					/* not at our level, yet; pass on to child */
					InfoAsPair clsInfoAsPairChild = null;
					for (int i = 0, len = _llChildren.size(); (i < len) && (clsInfoAsPairChild == null); ++i) {
						_llChildren.get(i).collectValuesForLevel(nMatchLevel, llLevelValues);
					}
				} else {
					/*
					 * it's a valid value, add to list if not already in there
					 */
					if ((_strValue != null) && (llLevelValues.contains(_strValue) == false)) {
						llLevelValues.addLast(_strValue);
					}
				}
			}
		}

		/**
		 * get the node at the given level associated with the specified value.
		 * 
		 * @param nChildLevel
		 *            to search for specified value
		 * @param strValue
		 *            to search for
		 * @return the first node at that level whose value matches, or null
		 * 
		 */
		private InfoAsPair getChildByValue(int nChildLevel, String strValue) {
			InfoAsPair clsInfoAsPairChild = null;

			if (_nLevel > nChildLevel) {
				/* irrelevant level */
			} else {
				if (_nLevel < nChildLevel) {
					/* not there yet, scan children */
					clsInfoAsPairChild = null;
					// The search is depth-first in child order; the first match found stops the
					// loop.
					for (int i = 0, len = _llChildren.size(); (i < len) && (clsInfoAsPairChild == null); ++i) {
						clsInfoAsPairChild = _llChildren.get(i).getChildByValue(nChildLevel, strValue);
					}
				} else {
					/* verify this one's value vs the one we seek */
					if (compareStrings(_strValue, strValue) == true) {
						clsInfoAsPairChild = this;
					}
				}
			}

			return clsInfoAsPairChild;
		}

		/**
		 * get a root by scanning one parent after the other.
		 * 
		 * @return the root of this tree
		 * 
		 */
		private InfoAsPair getRoot() {
			InfoAsPair clsInfoAsPairRoot = this;

			/* find root, it's the only one whose parent is null */
			while (clsInfoAsPairRoot.getParent() != null) {
				clsInfoAsPairRoot = clsInfoAsPairRoot.getParent();
			}

			return clsInfoAsPairRoot;
		}

		/**
		 * get the direct child with a given key.
		 * 
		 * @param strKey
		 *            to search for
		 * @return the first child with the given key, or null
		 * 
		 */
		private InfoAsPair getChildByKey(String strKey) {
			InfoAsPair clsInfoAsPairChild = null;

			for (int i = 0, len = _llChildren.size(); i < len; ++i) {
				if (compareStrings(_llChildren.get(i)._strKey, strKey) == true) {
					clsInfoAsPairChild = _llChildren.get(i);
					break;
				}
			}

			return clsInfoAsPairChild;
		}

		/**
		 * recursively scan through this tree's entries; children at the given
		 * level having strKey with a value that isn't allowed are removed.
		 * 
		 * @param strKey
		 *            to search for qualified values for
		 * @param treesetAllowedValues
		 *            for use against strKey
		 * @param nLevel
		 *            which is to be filtered (among its neighbors)
		 * 
		 */
		private void filterChildrenByValue(String strKey, TreeSet<String> treesetAllowedValues, int nLevel) {
			/* nuance -- lvl.2, like others, has children that may have children */
			if (_nLevel >= nLevel) {
				/* irrelevant section, abort */
				return;
			} else {
				// Only a node at level nLevel-1 filters its children; nodes at or below nLevel
				// return at once, so matching keys deeper down are never touched.
				if (_nLevel < (nLevel - 1)) {
					/* not yet there, scan my children */
					for (int i = 0, len = _llChildren.size(); i < len; ++i) {
						_llChildren.get(i).filterChildrenByValue(strKey, treesetAllowedValues, nLevel);
					}
				} else {
					/*
					 * I'm a (nLevel -1) parent of (nLevel) children, scan for
					 * matching strKey and ruin the nest (delete branch) for
					 * each matching key that's not white-listed
					 */
					for (int i = _llChildren.size() - 1; i >= 0; --i) {
						// The loop walks backwards so that removing index i does not shift
						// children not yet visited. On a disallowed match all children are cleared,
						// leaving this node empty for trimEmptyBranches.
						InfoAsPair clsInfoAsPairChild = _llChildren.get(i);
						if ((compareStrings(clsInfoAsPairChild._strKey, strKey) == true)
								&& (treesetAllowedValues.contains(clsInfoAsPairChild._strValue) == false)) {
							_llChildren.clear();
							break;
						}
					}
				}
			}
		}

		/**
		 * remove specified child.
		 * 
		 * @param clsInfoAsPairChild
		 *            to remove
		 * 
		 */
		private void removeChild(InfoAsPair clsInfoAsPairChild) {
			// InfoAsPair does not override equals, so this removes exactly the given node, not an
			// equal-looking one.
			_llChildren.remove(clsInfoAsPairChild);
		}

		/**
		 * convert to a more meaningful string representation.
		 * 
		 * @return a readable description of this node's contents
		 * 
		 */
		@Override
		public String toString() {
			if (_llChildren.isEmpty()) {
				// Format: "(){}" for a leaf with no key or value, otherwise "(key: value){n}" with
				// n the child count.
				return ((_strKey == null) && (_strValue == null)) ? ("(){}") : ("(" + _strKey + ": " + _strValue + "){}");
			} else {
				return ((_strKey == null) && (_strValue == null)) ? ("(){" + _llChildren.size() + "}") : ("(" + _strKey + ": " + _strValue + "){" + _llChildren.size()
						+ "}");
			}
		}

		/**
		 * traverse the tree recursively and display tree structure.
		 * 
		 * @param strIndent
		 *            as the stdout iterates through depth of hierarchy
		 * 
		 */
		private void toConsoleAsTree(String strIndent) {
			/*
			 * a word on indentation, entries shown further indented are deeper
			 * in the tree structure
			 */
			System.out.println(strIndent + "lvl." + _nLevel + " " + toString());
			for (int i = 0, len = _llChildren.size(); i < len; ++i) {
				_llChildren.get(i).toConsoleAsTree(strIndent + "    ");
			}
		}

		/**
		 * first level is root with no key and value, nested from there down.
		 * 
		 */
		private static final int L0_ROOT = 0;

		/**
		 * second level has no relevant grouping, nested from there down.
		 * 
		 */
		private static final int L1 = 1;

		/**
		 * the entry that bears a value for a mac data type.
		 * 
		 */
		private static final int L2_DATA_TYPE = 2;

		/**
		 * the level deeper than data-type.
		 * 
		 */
		private static final int L3 = 3;

		/**
		 * the level holding the device ID.
		 * 
		 */
		private static final int L4_DEV_ID = 4;

		/**
		 * the level holding the mount point.
		 * 
		 */
		private static final int L5_MOUNT_POINT = 5;

		/**
		 * the node's parent.
		 * 
		 */
		private final InfoAsPair _clsInfoAsPairParent;

		/**
		 * this node's children.
		 * 
		 */
		final LinkedList<InfoAsPair> _llChildren;

		/**
		 * counts # of nodes in this sub-tree, including the node being asked,
		 * and all its children and grand-children and so on.
		 * 
		 * @return # of nodes in sub-tree
		 * 
		 */
		private int countFamily() {
			int nNum = 0;

			/* include my childrens' counts */
			for (int i = 0, len = _llChildren.size(); i < len; ++i) {
				// The count includes this node, so a lone root gives 1.
				nNum += _llChildren.get(i).countFamily();
			}

			/* and only top that with my own self */
			return nNum + 1;
		}

		/**
		 * recursively and from the deepest branches and upward, remove any
		 * empty branches without key and value that have a parent.
		 * 
		 */
		private void trimEmptyBranches() {
			/*
			 * first lets trim each of my children, starting with the last child
			 * so that removals don't disturb the iteration
			 */
			for (int i = _llChildren.size() - 1; i >= 0; --i) {
				// Children are trimmed first and from the end. A node whose last child was just
				// removed can then remove itself in the same pass, and removals do not shift
				// unvisited indices.
				_llChildren.get(i).trimEmptyBranches();
			}

			/*
			 * now (after we trimmed all branches that we could) check if I am
			 * empty and if I have a parent, and remove myself if so
			 */
			if ((_clsInfoAsPairParent != null) && (_llChildren.isEmpty() == true) && (_strKey == null) && (_strValue == null)) {
				// The root is never removed, and nodes carrying a key or value stay even with no
				// children.
				_clsInfoAsPairParent.removeChild(this);
			}
		}

		/**
		 * default c'tor.
		 * 
		 */
		private InfoAsPair() {
			this(null, null, null);
		}
	}
}
