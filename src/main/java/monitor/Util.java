/*
 * Static helpers for the monitor. They convert numbers between BigInteger, int or long values and
 * text in a radix, reading signedness within a fixed byte width, and they swap byte order. They
 * normalize paths and copy, create or delete files. DOM helpers read AMP XML and throw
 * AMPFileSerializeException when an element count is not the expected one. A recursive pass
 * rewrites file-path text between relative and absolute form, and a final helper hashes a file
 * with MD5.
 */
package monitor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import monitor.architecture.nios2.AMPFileSerializeException;
import monitor.misc.FileExtensionFilter;
import monitor.misc.NumberFormat;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Util {

    /**
     * Flips the order of the bytes in a BigInteger.
     * @param val the value of the BigInteger.
     * @param totalBytes the total bytes the final value will take up.
     * @return a BigInteger with its order of the bytes flipped.
     */
    public static BigInteger flipBytes(BigInteger val, int totalBytes) {
        // toByteArray gives minimal big-endian two's complement. The loop copies from its last
        // byte into slots 1..totalBytes, fills missing high bytes with the sign byte and drops any
        // bytes beyond totalBytes. Example: 0x1234 with totalBytes 4 gives {0,0x34,0x12,0,0},
        // which is 0x34120000; -1 with totalBytes 2 gives 0xFFFF.
        byte[] valBytes = val.toByteArray();
        byte signByte = (valBytes.length > 0 && (valBytes[0] & 0x80) != 0) ? (byte) 0xFF : (byte) 0x00;
        byte[] flippedBytes = new byte[totalBytes + 1]; // +1 to avoid sign bit
        int b, f;

        for (f = 1, b = valBytes.length - 1; f <= totalBytes; f++, b--) {
            flippedBytes[f] = (b >= 0) ? valBytes[b] : signByte;
        }
        // A zero leading byte makes BigInteger read the reversed bytes as a non-negative
        // magnitude.
        flippedBytes[0] = 0; // clear out sign bit
        return new BigInteger(flippedBytes);
    }

    /**
     * Converts an AMP file string to a boolean value.
     * @param val the AMP file string value.
     * @return an AMP file string <b>val</b> as a boolean value.
     */
    public static boolean convertToBoolean(String val) {
        // Empty, "no", "false" and "0" (in any case) are false; everything else is true.
        return !("".equalsIgnoreCase(val) || "no".equalsIgnoreCase(val) || "false".equalsIgnoreCase(val) || "0".equalsIgnoreCase(val));
    }

    /**
     * Converts an integer to the AMP file string style value for its data format.
     * @param val the integer to convert.
     * @param numBytes the size of the data type that the integer's value will be converted from.
     * @param numberFormat the number format to use.
     * @param usePadding use zero padding or leave numbers without leading zeros.
     * @param usePrefix use a prefix for the number.
     * @return the AMP string conversion for <b>val</b>'s format.
     */
    public static String convertToString(BigInteger val, int numBytes, NumberFormat numberFormat, boolean usePadding, boolean usePrefix) {
        // A null prefix means the number is written with no prefix.
        return convertToString(val, numBytes, numberFormat.getRadix(), numberFormat.isSigned(), usePadding, (usePrefix ? numberFormat.getPrefix() : null));
    }

    /**
     * Reinterprets val within numBytes*8 bits before formatting. Unsigned with numBytes 1: -1
     * becomes 256-1 = 255, written "FF". Signed: 200 is at least 128, so it becomes 200-256 = -56.
     * Values outside the width are shifted only once, not wrapped further.
     */
    public static String convertToString(BigInteger val, int numBytes, int radix, boolean signed, boolean usePadding, String prefix) {
        // Force the signedness of the output.
        if (!signed) {
            // Convert to unsigned value.
            if (val.signum() < 0) {
                val = BigInteger.ONE.shiftLeft(numBytes * 8).add(val);
            }
        } else {
            // Convert to signed value.
            if (val.compareTo(BigInteger.ONE.shiftLeft(numBytes * 8 - 1)) >= 0) {
                val = val.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }

        // Digits come from the magnitude; the sign is put back in front at the end, ahead of any
        // prefix.
        boolean isNegative = (val.signum() < 0);
        val = val.abs();

        StringBuilder str = new StringBuilder(val.toString(radix).toUpperCase(Locale.ROOT));

        // Pads the magnitude to the digit count of the largest unsigned value of the width. With
        // numBytes 1: radix 16 gives ceil(log 255 / log 16) = 2, radix 10 gives 3 and radix 2
        // gives 8.
        if (usePadding) {
            // Add padding.
            int requiredLength = (int)Math.ceil( Math.log(Math.pow(2, numBytes * 8) - 1) / Math.log(radix) );
            while (str.length() < requiredLength) {
                str.insert(0, '0');
            }
        }

        if (prefix != null) {
            // Add a prefix.
            str.insert(0, prefix);
        }

        if (isNegative) {
            // Indicate that the number is negative.
            str.insert(0, '-');
        }

        return str.toString();
    }

    public static BigInteger convertFromString(String valStr, int numBytes, NumberFormat numberFormat) {
        return convertFromString(valStr, numBytes, numberFormat.getRadix(), numberFormat.isSigned());
    }

    /**
     * BigInteger parsing accepts only an optional sign and digits of the radix and throws
     * NumberFormatException otherwise, so a prefix must already be stripped. The same width
     * reinterpretation follows: "FF" with 1 byte signed is 255, which is at least 128, so it
     * becomes -1.
     */
    public static BigInteger convertFromString(String valStr, int numBytes, int radix, boolean signed) {
        BigInteger patternValue = new BigInteger(valStr, radix);
        // Force the signedness of the input.
        if (!signed) {
            // Convert to unsigned value.
            if (patternValue.signum() < 0) {
                patternValue = BigInteger.ONE.shiftLeft(numBytes * 8).add(patternValue);
            }
        } else {
            // Convert to signed value.
            if (patternValue.compareTo(BigInteger.ONE.shiftLeft(numBytes * 8 - 1)) >= 0) {
                patternValue = patternValue.subtract(BigInteger.ONE.shiftLeft(numBytes * 8));
            }
        }
        return patternValue;
    }

    /**
     * Integer.toHexString writes a negative int as its unsigned 32-bit form in lower case. Padding
     * only adds leading zeros and never truncates, e.g. (10, 4) gives "000a".
     */
    public static String intToHex(int i, int narrowest) {
        String hex = Integer.toHexString(i);
        while (hex.length() < narrowest) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static int hexToInt(String hex) {
        // Integer.valueOf takes an optional sign, so "FFFFFFFF" exceeds the int range and throws
        // NumberFormatException rather than giving -1.
        return Integer.valueOf(hex, 16);
    }

    public static String longToHex(long l, int narrowest) {
        String hex = Long.toHexString(l);
        while (hex.length() < narrowest) {
            hex = "0" + hex;
        }
        return hex;
    }

    public static String longToOctal(long l, int narrowest) {
        String oct = Long.toOctalString(l);
        while (oct.length() < narrowest) {
            oct = "0" + oct;
        }
        return oct;
    }

    public static String longToBinary(long l, int narrowest) {
        String bin = Long.toBinaryString(l);
        while (bin.length() < narrowest) {
            bin = "0" + bin;
        }
        return bin;
    }

    /**
     * As with hexToInt, 16 hex digits with the top bit set are out of range for Long.valueOf and
     * throw.
     */
    public static long hexToLong(String hex) {
        return Long.valueOf(hex, 16);
    }

    public static long octToLong(String oct) {
        return Long.valueOf(oct, 8);
    }

    public static long binaryToLong(String bin) {
        return Long.valueOf(bin, 2);
    }

    /**
     * Uses only the low four bytes and ignores the rest. Each pass shifts the result left and
     * appends the next low byte, so 0x11223344 becomes 0x44332211 and the result always lies in
     * 0..0xFFFFFFFF.
     */
    public static long swapEndianness32(long val) {
        long new_val = 0;
        for (int i = 0; i < 4; i++) {
            new_val <<= 8;
            new_val |= (val & 0xFFL);
            val >>= 8;
        }
        return new_val;
    }

    /**
     * The result is negative when the input's low byte is 0x80 or more, e.g. 0x000000FF becomes
     * 0xFF000000, which is -16777216.
     */
    public static int swapEndianness32(int val) {
        int new_val = 0;
        for (int i = 0; i < 4; i++) {
            new_val <<= 8;
            new_val |= (val & 0xFF);
            val >>= 8;
        }
        return new_val;
    }

    /**
     * Only the low 16 bits take part: 0x1234 becomes 0x3412, and any higher bits are discarded.
     */
    public static int swapEndianness16(int val) {
        int new_val = 0;
        for (int i = 0; i < 2; i++) {
            new_val <<= 8;
            new_val |= (val & 0xFF);
            val >>= 8;
        }
        return new_val;
    }

    /**
     * Shifts right until the lowest set bit sits at bit 0, then once more; zero remains only if no
     * other bit was set. Example: 8 (1000) ends at 0, true; 12 (1100) ends at 1, false. Arithmetic
     * shifting keeps a negative value non-zero, so every negative input gives false.
     */
    public static boolean isPowerOf2(int val) {
        if (val == 0) {
            return false;
        }
        while (val != 0 && (val & 0x1) != 1) {
            val >>= 1;
        }
        // Drop the lowest set bit; nothing may remain above it.
        val >>= 1;
        return (val == 0);
    }

    /**
     * Same procedure as the int version, over 64 bits.
     */
    public static boolean isPowerOf2(long val) {
        if (val == 0) {
            return false;
        }
        while (val != 0 && (val & 0x1L) != 1) {
            val >>= 1;
        }
        // Drop the lowest set bit; nothing may remain above it.
        val >>= 1;
        return (val == 0);
    }
    

    /**
     * Example: "c:\dir\f.txt" is standardized to "C:/dir/f.txt" and then becomes
     * "/mnt/c/dir/f.txt". Paths without a colon at index 1 are returned only standardized.
     */
    public static String convertPathForWSL(String path, boolean isFile) {
    	String ret = standardizePath(path, isFile);
    	if (ret.indexOf(":") == 1) {
    		String driveLetter = ret.substring(0, 1);
    		ret = "/mnt/" + driveLetter.toLowerCase(Locale.ROOT) + ret.substring(2);
    	}
    	return ret;
    }

    /**
     * Steps run in order: backslashes become slashes, a drive letter followed by ":/" is
     * upper-cased, repeated slashes collapse, and a directory gets a trailing slash. A leading
     * "\\server" therefore becomes "/server".
     */
    public static String standardizePath(String path, boolean isFile) {
        String ret = path;

        // Replace backslashes with forward slashes.
        ret = ret.replace('\\', '/');

        // Make Windows drive letters uppercase if there's a colon directly after it.
        if (ret.indexOf(":/") == 1) {
            String driveLetter = ret.substring(0, 1);
            ret = driveLetter.toUpperCase(Locale.ROOT) + ret.substring(1);
        }

        // Replace // with /.
        while (ret.contains("//")) {
            // One replaceAll turns "///" into "//", so the loop repeats until a single slash is
            // left.
            ret = ret.replaceAll("//", "/"); 
        }

        // Make sure ends with slash if not a file.
        if (!isFile) {
            // An empty directory path stays empty rather than becoming "/".
            if (ret.length() > 0 && !ret.endsWith("/")) {
                ret = ret + "/";
            }
        }

        return ret;
    }

    /**
     * Does nothing for an existing directory. If mkdirs fails, including when the path already
     * names a file, it throws IOException.
     */
    public static void createDirectories(String path) throws IOException {
        File pathFileObj = new File(path);
        if (!isDirectory(pathFileObj)) {
            if (!pathFileObj.mkdirs()) {
                throw new IOException("Error creating the directory '" + path + "'. ");
            }
        }
    }

    /**
     * dest is split on '/', so it must already use forward slashes. With no '/', the directory
     * part is empty and no directory is created. The output stream replaces any existing file
     * content.
     */
    public static void copyFile(String src, String dest) throws IOException {
        // Make sure the destination directory exists.
        int i = dest.lastIndexOf('/');
        String destPath = dest.substring(0, i + 1);
        if (destPath.length() > 0) {
            Util.createDirectories(destPath);
        }

        // Copy the file over.
        File srcFile  = new File(src);
        File destFile = new File(dest);

        FileChannel in = null, out = null;
        try {
            in  = new FileInputStream(srcFile).getChannel();
            out = new FileOutputStream(destFile).getChannel();

            long pos = 0, size = in.size();
            while (pos < size) {
                // transferTo may move fewer bytes than requested, so the loop keeps going until
                // pos reaches the source size.
                pos += in.transferTo(pos, size - pos, out);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            if (out != null) {
                out.close();
            }
        }
    }

    /**
     * When filename names no existing file and the chooser's filter is a FileExtensionFilter, it
     * tries filename + "." + each extension in order. The first existing file is returned and also
     * set as the chooser's selection. Example: "design" with extensions {"a", "b"} yields
     * "design.a" if that file exists. The result always uses '/' separators.
     */
    public static String processFileChooserFilename(String filename, JFileChooser fileChooser) {
        String result = filename;
        if (!isFile(filename)) {
            // Search for the first matching file.
            FileFilter fileFilter = fileChooser.getFileFilter();
            if (fileFilter instanceof FileExtensionFilter) {
                String[] fileExts = ((FileExtensionFilter)fileFilter).getFileExtensions();
                for (int i = 0; i < fileExts.length; i++) {
                    String newFilePath = filename + '.' + fileExts[i];
                    File newFile = new File(newFilePath);
                    if (newFile.exists() && newFile.isFile()) {
                        result = newFilePath;
                        fileChooser.setSelectedFile(newFile);
                        break;
                    }
                }
            }
        }
        if (result != null) {
            result = result.replace(File.separatorChar, '/');
        }
        return result;
    }

    public static boolean isFile(File file) {
        return (file.exists() && file.isFile());
    }

    public static boolean isFile(String filename) {
        return isFile(new File(filename));
    }

    public static boolean isDirectory(File directory) {
        return (directory.exists() && directory.isDirectory());
    }

    public static boolean isDirectory(String pathname) {
        return isDirectory(new File(pathname));
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children. An
     * expectedNumResults of -1 turns the count check off.
     */
    public static NodeList XMLGetElementsByTag(Element parent, String name, int expectedNumResults) throws AMPFileSerializeException {
        NodeList nodeList = parent.getElementsByTagName(name);
        if ((expectedNumResults != -1) && (nodeList.getLength() != expectedNumResults)) {
            throw new AMPFileSerializeException("\nInvalid AMP file.\nExpected " + expectedNumResults + " '" + name + "' element(s).");
        }
        return nodeList;
    }

    public static NodeList XMLGetElementsByTag(Document parent, String name, int expectedNumResults) throws AMPFileSerializeException {
        NodeList nodeList = parent.getElementsByTagName(name);
        if ((expectedNumResults != -1) && (nodeList.getLength() != expectedNumResults)) {
            throw new AMPFileSerializeException("\nInvalid AMP file.\nExpected " + expectedNumResults + " '" + name + "' element(s).");
        }
        return nodeList;
    }

    /**
     * Exactly one matching descendant is required; any other count throws.
     */
    public static Element XMLGetElementByTag(Element parent, String name) throws AMPFileSerializeException {
        return (Element)XMLGetElementsByTag(parent, name, 1).item(0);
    }

    public static Element XMLGetElementByTag(Document parent, String name) throws AMPFileSerializeException {
        return (Element)XMLGetElementsByTag(parent, name, 1).item(0);
    }

    /**
     * Any failure, such as a missing or repeated element or an element with no child, is swallowed
     * and handled as empty text. The result is then "" or null according to allowEmptyString, and
     * only the first child node's value is read.
     */
    public static String XMLGetElementTextByTag(Element parent, String name, boolean allowEmptyString) {
        String curString = null;
        try {
            Element curElem = XMLGetElementByTag(parent, name);
            curString = curElem.getFirstChild().getNodeValue();
        } catch (Exception ignore) {}
        if (curString == null || curString.length() == 0) {
            if (allowEmptyString) {
                curString = "";
            } else {
                curString = null;
            }
        } else {
            // Remove leading whitespace from each line.
            curString = curString.replaceAll("(?m)^\\s*", "");
        }
        return curString;
    }

    /**
     * Returns the first Text child, which per DOM includes CDATA sections, skipping other child
     * nodes. An element with none throws.
     */
    public static String XMLGetElementText(Element element) throws AMPFileSerializeException {
        Node curChildNode  = element.getFirstChild();
        while (curChildNode != null) {
            if (curChildNode instanceof Text) {
                return curChildNode.getNodeValue();
            }

            // Check the next sibling.
            curChildNode = curChildNode.getNextSibling();
        }
        throw new AMPFileSerializeException("Could not find text value in element '" + element.getNodeName() + "'.");
    }

    public static void processXMLDocFilePaths(Document doc, String refDir, boolean makeRelative) {
        // StringTokenizer skips empty tokens, so leading, trailing or doubled slashes in refDir
        // add no components.
        StringTokenizer refDirTokens = new StringTokenizer(refDir, "/");
        String[] refDirParts = new String[refDirTokens.countTokens()];
        for (int i = 0; i < refDirParts.length; i++) {
            refDirParts[i] = refDirTokens.nextToken();
        }

        processXMLDocFilePathsElement(doc.getDocumentElement(), refDir, refDirParts, makeRelative);
    }

    /**
     * getAttribute gives "" when filepath is absent, so only elements with filepath="true" have
     * their direct text children rewritten. Child elements are always visited and decide for
     * themselves.
     */
    private static void processXMLDocFilePathsElement(Element element, String refDir, String[] refDirParts, boolean makeRelative) {
        String filepathAttr = element.getAttribute("filepath");
        boolean processTextNodes = filepathAttr.equals("true");

        Node curChildNode = element.getFirstChild();
        while (curChildNode != null) {
            if (curChildNode instanceof Element) {
                processXMLDocFilePathsElement((Element)curChildNode, refDir, refDirParts, makeRelative);
            } else if (processTextNodes && curChildNode instanceof Text) {
                String path = curChildNode.getNodeValue();
                path = path.replace(File.separatorChar, '/');
                if (makeRelative) {
                    curChildNode.setNodeValue(makeRelativePath(refDirParts, path));
                } else {
                    curChildNode.setNodeValue(makeAbsolutePath(refDir, path));
                }
            }

            // Check the next sibling.
            curChildNode = curChildNode.getNextSibling();
        }
    }

    /**
     * Counts the leading components shared with refDir, case-sensitively. Each remaining refDir
     * component adds "../" and the rest of the path follows. Example: refDir [home,u,proj] and
     * "/home/u/lib/x.v" share 2, giving "../lib/x.v". A path equal to refDir gives "".
     */
    private static String makeRelativePath(String[] refDirParts, String absPath) {
        StringTokenizer absPathTokens = new StringTokenizer(absPath, "/");
        String[] absPathParts = new String[absPathTokens.countTokens()];
        for (int i = 0; i < absPathParts.length; i++) {
            absPathParts[i] = absPathTokens.nextToken();
        }

        int index = 0;
        while (index < refDirParts.length && index < absPathParts.length && refDirParts[index].equals(absPathParts[index])) {
            index++;
        }

        // Paths sharing no leading component, such as one on another drive, are returned
        // unchanged.
        if (index == 0) {
            return absPath;
        }

        StringBuffer relPath = new StringBuffer();
        for (int i = index; i < refDirParts.length; i++) {
            relPath.append("..");
            relPath.append('/');
        }
        for (int i = index; i < absPathParts.length; i++) {
            relPath.append(absPathParts[i]);
            if (i < absPathParts.length - 1)
                relPath.append('/');
        }

        return relPath.toString();
    }

    /**
     * Paths that File already treats as absolute pass through unchanged. Others are joined to
     * refDir and resolved canonically, which removes ".." segments. On IOException it falls back
     * to getAbsolutePath, which keeps them, and the result is always standardized as a file path.
     */
    private static String makeAbsolutePath(String refDir, String relPath) {
        if (new File(relPath).isAbsolute()) {
            return relPath;
        }

        File absFile = new File(refDir + '/' + relPath);
        String absPath;
        try {
            absPath = absFile.getCanonicalPath();
        } catch (IOException e) {
            absPath = absFile.getAbsolutePath();
        }
        absPath = standardizePath(absPath, true);

        return absPath;
    }

    /**
     * Returns the list's own element that equals object, which may be a different instance. Null
     * entries are skipped, so a null object never matches, and a null list gives null.
     */
    public static <T> T findObjectInList(List<T> list, T object) {
        if (list == null) {
            return null;
        }

        for (Iterator<T> iter = list.iterator(); iter.hasNext();) {
            T listObj = iter.next();
            if (listObj == null) {
                continue;
            }
            
            if (listObj.equals(object)) {
                return listObj;
            }
        }

        return null;
    } // findObjectInList()

    public static void deleteDirectory(String dir) {
        deleteDirectory(new File(dir));
    }

    /**
     * Deletes contents depth-first before the directory itself, ignoring each delete's result. The
     * final delete runs even when dir is not a directory, so a plain file path removes that file.
     */
    public static void deleteDirectory(File dir) {
        if (isDirectory(dir)) {
            File[] listing = dir.listFiles();
            for (int i = 0; i < listing.length; i++) {
                if (isDirectory(listing[i])) {
                    deleteDirectory(listing[i]);
                } else {
                    listing[i].delete();
                }
            }
        }
        dir.delete();
    } // deleteDirectory()

    /**
     * Every failure returns null: a missing MD5 provider, a missing file, a read error or a close
     * error.
     */
    public static String computeFileMD5(String filename) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }

        File file = new File(filename);
        FileInputStream in = null;
		try {
			in = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
        byte[] buffer = new byte[10240];
        int numRead = 0;

        try {
            while ((numRead = in.read(buffer)) > 0) {
                digest.update(buffer, 0, numRead);
            }

            byte[] md5hash = digest.digest();

            BigInteger bigInt = new BigInteger(1, md5hash);

            // BigInteger drops leading zeros, so a digest whose first byte is below 0x10 gives
            // fewer than 32 hex characters, in lower case.
            return bigInt.toString(16);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                	// A return in finally replaces the already computed hash, so a failed close
                	// makes the method return null.
                	return null;
                }
            }
        }
    } // computeFileMD5()

    private Util() {}
}
