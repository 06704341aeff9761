package fr.ac6.mcu.ide.utils;

import fr.ac6.mcu.ide.core.Board;
import fr.ac6.mcu.ide.core.ITargetObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Firmware packages: where they are on disk, and their download from the firmware server. The
 * settings are system properties: mcu.firmware.url (the firmware server), mcu.firmware.dir (the
 * local firmware folder) and mcu.additional.url (the additional source, whose firmware goes in the
 * "additional" subfolder).
 */
public class STM32LibUtils {

	private static final String ADDITIONAL_DIR = "additional"; //$NON-NLS-1$

	private static File getFirmwareDir() {
		return new File(System.getProperty("mcu.firmware.dir", //$NON-NLS-1$
				System.getProperty("user.home") + File.separator + "STM32Firmware")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Returns the firmware folder name: the package name less its extension.
	 */
	public static String getFirmwareName(String firmwarePackage) {
		int dot = firmwarePackage.lastIndexOf('.');
		return dot < 0 ? firmwarePackage : firmwarePackage.substring(0, dot);
	}

	public static File getFirmware(Board board, String libType) {
		String firmwarePackage = board.getFirmwarePackage(libType);
		return firmwarePackage == null ? null : new File(getFirmwareDir(), firmwarePackage);
	}

	public static String checkFirmwareInRoaming(ITargetObject target, String libType) {
		return checkFirmware(target, libType, getFirmwareDir());
	}

	public static String checkFirmwareAdditional(ITargetObject target, String libType) {
		return checkFirmware(target, libType, new File(getFirmwareDir(), ADDITIONAL_DIR));
	}

	private static String checkFirmware(ITargetObject target, String libType, File dir) {
		String firmwarePackage = target.getFirmwarePackage(libType);
		if (firmwarePackage == null || !new File(dir, getFirmwareName(firmwarePackage)).isDirectory()) {
			return null;
		}
		return getFirmwareName(firmwarePackage);
	}

	public static File getLocalFirmware(Board board, String libType, IProgressMonitor monitor, StringBuilder done) {
		return downloadFirmware(board.getFirmwarePackage(libType), System.getProperty("mcu.firmware.url"), //$NON-NLS-1$
				getFirmwareDir(), monitor, done);
	}

	public static File getAdditionalFirmware(Board board, String libType, IProgressMonitor monitor, StringBuilder done) {
		return downloadFirmware(board.getFirmwarePackage(libType), System.getProperty("mcu.additional.url"), //$NON-NLS-1$
				new File(getFirmwareDir(), ADDITIONAL_DIR), monitor, done);
	}

	/**
	 * Downloads a package into a folder and extracts it there when it is a zip. Returns the
	 * firmware folder, or the downloaded file when it is not a zip, or null on failure or cancel.
	 */
	private static File downloadFirmware(String firmwarePackage, String baseUrl, File dir, IProgressMonitor monitor,
			StringBuilder done) {
		if (firmwarePackage == null) {
			return null;
		}
		File file = new File(dir, firmwarePackage);
		try {
			dir.mkdirs();
			URLConnection connection = new URL(baseUrl + firmwarePackage).openConnection();
			long size = connection.getContentLengthLong();
			monitor.beginTask("Download " + firmwarePackage, //$NON-NLS-1$
					size > 0 ? (int) (size / 1024) : IProgressMonitor.UNKNOWN);
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[64 * 1024];
				int read;
				while ((read = in.read(buffer)) > 0) {
					if (monitor.isCanceled()) {
						return null;
					}
					out.write(buffer, 0, read);
					monitor.worked(read / 1024);
				}
			}
			if (firmwarePackage.endsWith(".zip")) { //$NON-NLS-1$
				monitor.subTask("Extract " + firmwarePackage); //$NON-NLS-1$
				extractZip(file, dir);
				file = new File(dir, getFirmwareName(firmwarePackage));
			}
			if (done != null) {
				done.append("true"); //$NON-NLS-1$
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			monitor.done();
		}
	}

	private static void extractZip(File zip, File dir) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File target = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					target.mkdirs();
				} else {
					target.getParentFile().mkdirs();
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * Returns what the download of a tested board's package left in the firmware folder, named from
	 * the package URL's last segment: the extracted folder of a zip, else the downloaded file.
	 */
	public static File getDownloadedFirmwareExtractedDirectory(Board board, String libType)
			throws MalformedURLException {
		String path = new URL(System.getProperty("mcu.firmware.url") + board.getFirmwarePackage(libType)).getPath(); //$NON-NLS-1$
		String name = path.substring(path.lastIndexOf('/') + 1);
		return new File(getFirmwareDir(), name.endsWith(".zip") ? getFirmwareName(name) : name); //$NON-NLS-1$
	}

	/**
	 * Runs a downloaded firmware installer in the firmware folder and waits for it to end.
	 */
	public static void installExeFirmware(Board board, String libType, File exe) {
		try {
			exe.setExecutable(true);
			Process process = new ProcessBuilder(exe.getAbsolutePath()).directory(getFirmwareDir()).inheritIO()
					.start();
			process.waitFor();
		} catch (IOException | InterruptedException e) {
			e.printStackTrace();
		}
	}
}
