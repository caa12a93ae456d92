/*
 * Reads, writes and copies files and asset entries, converts between File and path arrays, and
 * finds files or directories whose names end with a given suffix. Every write path calls
 * createFile first, so missing parent directories are created before a stream opens. I/O failures
 * are printed and turned into null, false or a silent return rather than rethrown.
 */
package com.synodor.library.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

/**
 * 文件操作工具类
 */
public class FileUtil {

	/**
	 * Creates missing parent directories, then an empty file if none exists; an existing file is
	 * left untouched.
	 */
	public static File createFile(File file) {
		createDirectory(file.getParentFile());
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return file;
	}

	public static void createDirectory(File file) {
		if (!file.exists()) {
			// Recurses up to the first existing ancestor before calling mkdirs.
			createDirectory(file.getParentFile());
			file.mkdirs();
		}
	}

	/**
	 * Only picks a free name and does not create the file: with "photo" and ".png" where photo.png
	 * and photo(1).png already exist, it returns photo(2).png.
	 */
	private static File creatNewFileAvoidsNameClashes(File path, String name,
			String type) {
		if (TextUtils.isEmpty(name)) {
			// An empty or null name falls back to the current time in whole seconds.
			name = String.valueOf(System.currentTimeMillis() / 1000);
		}
		createDirectory(path);
		// path.list() can be null, and addAll then leaves the set empty.
		Collection<String> book = CollectionUtil.addAll(new HashSet<String>(),
				path.list());
		String fileName = name + type;
		if (book.contains(fileName)) {
			int index = 1;
			do {
				fileName = String.format("%s(%d)%s", name, index, type);
				index++;
			} while (book.contains(fileName));
		}
		return new File(path, fileName);
	}

	public static byte[] readFile(File file) {
		byte[] bits = null;
		if (file.exists() && file.isFile()) {
			try (FileInputStream fin = new FileInputStream(file)) {
				// The buffer is sized from available() and filled by a single read call, and any
				// IOException makes the result null.
				int length = fin.available();
				bits = new byte[length];
				fin.read(bits);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				bits = null;
			} catch (IOException e) {
				e.printStackTrace();
				bits = null;
			}
		}
		return bits;
	}

	public static String readTextFile(File file) {
		byte[] bits = readFile(file);
		// Decodes with the platform default charset; a failed read returns null.
		return bits == null ? null : new String(bits);
	}

	public static byte[] readAssets(Context context, String file) {
		byte[] bits = null;
		try (InputStream fin = context.getAssets().open(file)) {
			int length = fin.available();
			bits = new byte[length];
			fin.read(bits);
		} catch (IOException e) {
			e.printStackTrace();
			bits = null;
		}
		return bits;
	}

	public static String readTextAssets(Context context, String file) {
		byte[] bits = readAssets(context, file);
		return bits == null ? null : new String(bits);
	}

	public static void writeFile(File file, byte[] bits) {
		createFile(file);
		// FileOutputStream truncates an existing file, so earlier content is replaced.
		try (FileOutputStream output = new FileOutputStream(file)) {
			output.write(bits);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void writeTextFile(File file, String text) {
		try {
			// Text is always encoded as UTF-8, while readTextFile decodes with the platform
			// default charset.
			writeFile(file, text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void writeImageFile(File file, Bitmap image) {
		createFile(file);
		try (FileOutputStream out = new FileOutputStream(file)) {
			// Writes lossless PNG; the quality argument of 100 does not change PNG output.
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 文件数组转String数组
	 */
	public static String[] files2Strings(File[] files) {
		String[] strings;
		if (files == null) {
			// A null input yields an empty array, never null.
			strings = new String[0];
		} else {
			strings = new String[files.length];
			for (int i = 0; i < files.length; i++) {
				strings[i] = files[i].getPath();
			}
		}
		return strings;
	}

	/**
	 * 文件列表转String数组
	 */
	public static String[] files2Strings(Collection<File> files) {
		String[] strings;
		if (files == null) {
			strings = new String[0];
		} else {
			strings = new String[files.size()];
			int i = 0;
			for (File file : files) {
				strings[i++] = file.getPath();
			}
		}
		return strings;
	}

	/**
	 * String数组转文件数组
	 */
	public static File[] strings2Files(String[] strings) {
		File[] files;
		if (strings == null) {
			files = new File[0];
		} else {
			files = new File[strings.length];
			for (int i = 0; i < strings.length; i++) {
				files[i] = new File(strings[i]);
			}
		}
		return files;
	}

	/**
	 * 目录是否存在指定扩展名文件
	 */
	public static boolean isTypeFilesInDirectory(File directory, String type) {
		if (directory.exists() && directory.isDirectory()) {
			String[] files = directory.list();
			if (files != null) {
				for (String filename : files) {
					// Matching is a plain suffix test, so a type given without a dot also matches
					// names that merely end in those letters.
					if (filename.endsWith(type)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 目录包含指定扩展名文件个数
	 */
	public static int getTypeFilesNumInDirectory(File directory, String type) {
		int n = 0;
		if (directory.exists() && directory.isDirectory()) {
			String[] files = directory.list();
			if (files != null) {
				for (String filename : files) {
					if (filename.endsWith(type)) {
						n++;
					}
				}
			}
		}
		return n;
	}

	/**
	 * 搜索目录下指定扩展名文件
	 */
	public static File[] searchTypeFilesInDirectory(File directory,
			final String type) {
		if (directory.exists() && directory.isDirectory()) {
			FilenameFilter pgnFilter = new FilenameFilter() {
				public boolean accept(File dir, String name) {
					return name.endsWith(type);
				}
			};
			// Returns null when the path is not an existing directory, and listFiles may itself
			// return null.
			return directory.listFiles(pgnFilter);
		}
		return null;
	}

	/**
	 * 搜索包含指定扩展名文件的目录
	 * 
	 * @param depth
	 *            搜索深度
	 */
	public static File[] searchDirectoriesContainTypeFile(File directory,
			String type, int depth) {
		if (directory.exists() && directory.isDirectory()) {
			ArrayList<File> directories = new ArrayList<File>();
			searchDirectoriesContainTypeFile(directories, directory, type, depth);
			return directories.toArray(new File[directories.size()]);
		}
		return null;
	}

	private static void searchDirectoriesContainTypeFile(
			ArrayList<File> directories, File directory, String type, int depth) {
		File[] files = directory.listFiles();
		if (files != null) {
			boolean isAdd = false;
			for (File file : files) {
				if (file.isDirectory()) {
					// Depth 0 checks only the starting directory's own files; each level of
					// subdirectories needs one more unit of depth.
					if (depth > 0)
						searchDirectoriesContainTypeFile(directories, file,
								type, depth - 1);
				} else if (file.isFile()) {
					// isAdd ensures a directory is added at most once, and deeper matches can
					// appear in the list before their parent.
					if (!isAdd && file.getName().endsWith(type)) {
						isAdd = true;
						directories.add(directory);
					}
				}
			}
		}
	}

	/**
	 * 复制asset文件到指定路径
	 */
	public static boolean CopyAssets(Context context, String assetName,
			String toFile) {
		try {
			// Creates the target's parent directories first; the file is then overwritten from the
			// asset in 8192-byte chunks.
			createFile(new File(toFile));
			try (InputStream is = context.getAssets().open(assetName);
					FileOutputStream fos = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
			}
			// True is returned only after both streams have closed without an exception.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 复制文件
	 */
	public static boolean copyFile(File sourceFile, File destFile) {
		// Unlike CopyAssets, this does not create destFile's parents, so a missing parent ends in
		// false.
		try (InputStream is = new FileInputStream(sourceFile);
				OutputStream os = new FileOutputStream(destFile)) {
			byte[] buffer = new byte[8192];
			int count = 0;
			while ((count = is.read(buffer)) > 0) {
				os.write(buffer, 0, count);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
}
