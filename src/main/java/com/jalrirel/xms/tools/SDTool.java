/*
 * Keeps one lazily created instance that, on first creation, checks whether external storage is
 * mounted, records its root path in static fields and creates the app's root, image, temp and
 * download folders under it. The path getters join that root with SysConstants suffixes and return
 * null while storage is unavailable, and the file helpers read, copy, delete, measure and format
 * sizes. Because the static availability flag and root path are set only in the constructor,
 * isAvailable and getSDCardRootDir report false and the initial root until getInstance has run
 * once.
 */
package com.jalrirel.xms.tools;

import android.os.Environment;

import com.jalrirel.xms.SysConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;

/**
 * SD卡工具类
 */
public class SDTool{

	/**
	 * Simple class name, passed to LogUtils.v as an extra tag when folders are checked or created.
	 */
	private final String mModuleName;

	private static SDTool mSDTool = null;

	/**
	 * Powers of 1024, where SIZE_BT is already 1024, so each constant sits one step above its
	 * name; sizeFormatString labels results to match, using SIZE_KB (1024²) as the divisor for MB.
	 */
	protected final long SIZE_BT = 1024L;
	protected final long SIZE_KB = 1024 * SIZE_BT;
	protected final long SIZE_MB = 1024 * SIZE_KB;
	protected final long SIZE_GB = 1024 * SIZE_MB;
	protected final long SIZE_TB = 1024 * SIZE_GB;
	/**
	 * Decimal places kept when sizeFormatString divides in the GB and TB branches.
	 */
	protected final int SACLE = 2;

	/** SD卡是否可用 */
	private static boolean SDCardAvailable = false;

	/** SD卡根路径 */
	private static String SDCardRootDir = "";

	/**
	 * Lazy singleton; synchronized so two threads cannot both run the constructor and its folder
	 * setup.
	 */
	public static synchronized SDTool getInstance() {
		if (mSDTool == null)
			mSDTool = new SDTool();
		return mSDTool;
	}

	/**
	 * 创建SDTool类对象
	 */
	private SDTool() {
		mModuleName = getClass().getSimpleName();
		LogUtils.i("xms","创建文件夹");
		initSDTool();
	}

	public String getBaseDir() {
		if (SDCardAvailable)
			return SDCardRootDir + SysConstants.PATH_ROOT;
		return null;
	}

	public String getImgDir(String url) {
		if (SDCardAvailable)
				return SDCardRootDir + SysConstants.PATH_IMAGE+url;
		return null;
	}

	public String getTempBase() {
		if (SDCardAvailable)
			return SDCardRootDir + SysConstants.PATH_TEMP;
		return null;
	}

	public String getTempDir(String url) {
		if (SDCardAvailable)
				return SDCardRootDir + SysConstants.PATH_TEMP+url;
		return null;
	}

	public String getDownloadBase() {
		if (SDCardAvailable)
			return SDCardRootDir + SysConstants.PATH_DOWNLOAD;
		return null;
	}

	public String getDownloadDir(String url) {
		// Always appends .jpg, so callers pass a bare name; for example "abc" gives root +
		// PATH_DOWNLOAD + "abc.jpg".
		if (SDCardAvailable)
			return SDCardRootDir + SysConstants.PATH_DOWNLOAD+url+".jpg";
		return null;
	}

	/**
	 * 获取SD卡上的完整路径
	 */
	public String getSdFullPath(String dirName) {
		// Unlike the getters above, this does not check availability and always joins dirName onto
		// the current root.
		return SDCardRootDir+dirName;
	}

	/**
	 * SD卡是否可用
	 */
	public static boolean isAvailable() {
		return SDCardAvailable;
	}

	/**
	 * 判断filePath文件或文件夹是否存在
	 */
	public boolean exists(String filePath) {
		boolean result = false;
		if(SDCardAvailable) {
			File file = new File(filePath);
			result = file.exists();
		}
		return result;
	}


	public  boolean emptyFile(String filepath) {
		if (SDCardAvailable) {
			File file = new File(filepath);
			// File.length is 0 for a missing file, so a missing file also counts as empty; with no
			// card every path counts as empty.
			return file.length() < 1;
		} else {
			return true;
		}
	}


	/**
	 * 删除文件
	 */
	public void deleteFile(String filePath) {
		if (!SDCardAvailable || StringUtils.isEmpty(filePath)) {
			return;
		}
		File file = new File(filePath);
		if (file.exists())
			file.delete();
	}

	/**
	 * 删除filePath文件夹下的所有文件
	 */
	public synchronized boolean deleteDir(String filePath) {
		boolean flag = false;
		if (!SDCardAvailable) {
			return flag;
		}
		File dir = new File(filePath);
		if (dir.exists() && dir.isDirectory()) {
			// Only regular files directly inside are removed, so subfolders and their contents
			// stay; true means only that the folder existed.
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					file.delete();
				}
			}
			flag = true;
		}
		return flag;
	}

	/**
	 * 获取filePath文件夹的大小
	 */
	public long getPathSize(String filePath) {
		long size = 0;
		if (!SDCardAvailable) {
			return size;
		}
		File dir = new File(filePath);
		if (dir.exists() && dir.isDirectory()) {
			// Sums only files directly inside the folder without descending into subfolders; a
			// missing path gives 0.
			for (File file : dir.listFiles()) {
				if (file.isFile()) {
					size += file.length();
				}
			}
		}
		return size;
	}

	/**
	 * 读取SD卡文件
	 */
	public String readSDFile(String fileName) {
		StringBuffer buffer = new StringBuffer();
		try {
			File file = new File(fileName);
			// Decodes as UTF-8 one character at a time; any exception is printed and whatever was
			// read so far is returned, so a missing file yields an empty string.
			InputStreamReader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
			int readByte;
			while ((readByte = in.read()) != -1) {
				buffer.append((char) readByte); // 按 UTF-8 读出的字符
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return buffer.toString();
	}

	/**
	 * 格式化Byte
	 * */
	public String sizeFormatString(long size) {
		// For example 5,000,000 falls in [SIZE_KB, SIZE_MB) and gives 5,000,000 / 1,048,576 = 4 MB
		// after integer truncation, while 1,610,612,736 reaches the BigDecimal branch and gives
		// 1.50 GB, rounded half up to SACLE places. Negative sizes fall through to the last
		// branch.
		if (size >= 0 && size < SIZE_BT) {
			return size + " Byte";
		} else if (size >= SIZE_BT && size < SIZE_KB) {
			return size / SIZE_BT + " KB";
		} else if (size >= SIZE_KB && size < SIZE_MB) {
			return size / SIZE_KB + " MB";
		} else if (size >= SIZE_MB && size < SIZE_GB) {
			BigDecimal l1 = new BigDecimal(Double.valueOf("" + size).toString());
			BigDecimal l2 = new BigDecimal(Double.valueOf("" + SIZE_MB).toString());
			return l1.divide(l2, SACLE, BigDecimal.ROUND_HALF_UP).toString() + " GB";
		} else {
			BigDecimal l1 = new BigDecimal(Double.valueOf("" + size).toString());
			BigDecimal l2 = new BigDecimal(Double.valueOf("" + SIZE_GB).toString());
			return l1.divide(l2, SACLE, BigDecimal.ROUND_HALF_UP).toString() + " TB";
		}
	}


	public static boolean CopySdcardFile(String fromFile, String toFile) {
		try {
			InputStream fosfrom = new FileInputStream(fromFile);
			OutputStream fosto = new FileOutputStream(toFile);
			// Copies in 1 KB chunks and overwrites toFile; any exception is logged and reported as
			// false.
			byte bt[] = new byte[1024];
			int c;
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
		} catch (Exception ex) {
			LogUtils.e("xms", "CopySdcardFile Exception: fromFile=" + fromFile + " toFile=" + toFile + " 复制失败.");
			return false;
		}
		return true;
	}

	protected String getMd5(String url){
		// Hashes the string's bytes in the platform default charset.
		return StringUtils.md5(url.getBytes());
	}



	private void initSDTool() {
		// Any state other than MEDIA_MOUNTED leaves the card unavailable and creates no folders.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
			return;

		SDCardAvailable = true;


		SDCardRootDir = Environment.getExternalStorageDirectory().getPath();

		initSDDir(SDCardRootDir+SysConstants.PATH_ROOT);
		initSDDir(SDCardRootDir+SysConstants.PATH_IMAGE);
		initSDDir(SDCardRootDir+SysConstants.PATH_TEMP);
		initSDDir(SDCardRootDir+SysConstants.PATH_DOWNLOAD);
	}

	/**
	 * 获取SD卡根路径
	 */
	public static String getSDCardRootDir() {
		return SDCardRootDir;
	}

	/**
	 * 创建文件夹
	 */
	
	private boolean initSDDir(String baseDir) {
		boolean result = false;
		if (SDCardAvailable) {
			File tempFile = new File(baseDir);
			// Returns true if the path already exists or mkdirs creates it along with its parents;
			// an existing path is not checked to be a folder.
			if (tempFile.exists()) {
				LogUtils.v("xms", "tempFile=" + baseDir + " is exist!", mModuleName);
				result = true;
			} else {
				if (tempFile.mkdirs()) {
					result = true;
					LogUtils.v("xms", "tempFile=" + baseDir + " mkdir success!", mModuleName);
				}
			}
		}
		return result;
	}

}
