package com.galtefen.noyau.tools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.galtefen.noyau.debug.KLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility class
 * 
 *
 */

public class KUtils {
		
	/**
	 * Utility for unzipping ZIP file
	 * 
	 * @param path
	 * @param zipname
	 * @return true on success
	 */
	private static boolean unpackZip(String path, String zipname) {
		// path is joined to names by plain concatenation, so it must end with a separator, as
		// copyDataAssets passes it. Any IOException ends the whole extraction and yields false.
		InputStream is = null;
		ZipInputStream zis = null;
		try {
			is = new FileInputStream(path + zipname);
			zis = new ZipInputStream(new BufferedInputStream(is));          
			ZipEntry ze;
			byte[] buffer = new byte[1024];
			int count;

			while ((ze = zis.getNextEntry()) != null) 
			{
				String filename = ze.getName();

				// Need to create directories if not exists, or
				// it will generate an Exception...
				if (ze.isDirectory()) {
					File fmd = new File(path + filename);
					fmd.mkdirs();
					continue;
				}

				// Parent directories come only from directory entries, so a file entry whose
				// directory was not listed before it fails here. Existing files are overwritten.
				FileOutputStream fout = new FileOutputStream(path + filename);

				while ((count = zis.read(buffer)) != -1) 
				{
					fout.write(buffer, 0, count);             
				}

				fout.close();               
				zis.closeEntry();
			}

			zis.close();
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			// Closes the zip, or the file alone when the zip stream was never made, on any failure.
			try { if (zis != null) zis.close(); else if (is != null) is.close(); } catch (IOException e) { e.printStackTrace(); }
		}
		return true;
	}
	
	/**
	 * Copy the zip files of an assets folder into /data internal memory and extract them.
	 * A zip file already present with the same MD5 is skipped.
	 * 
	 * @param pContext
	 * @param pAssetsDirectory
	 */
	public final static void copyDataAssets(Context pContext, String pAssetsDirectory	) {
		
		// Any exception stops the whole loop and is only logged, leaving later assets unprocessed.
		try	{
			AssetManager	lAssetMgr		=	pContext.getAssets();
			File			lAppDirectory	=	new File(pContext.getFilesDir().getAbsolutePath() + File.separator + pAssetsDirectory);

			if	(!lAppDirectory.exists())
				lAppDirectory.mkdir();
			
			boolean 		modeZIP 		= 	false;
			for	(String	lCursor	:	lAssetMgr.list(pAssetsDirectory)) {
				if(lCursor != null && lCursor.trim().length() > 0)		
				{
					// Only names containing ".zip" anywhere are handled; other assets are never
					// copied.
					if(lCursor.contains(".zip")) {
						modeZIP = true;
						
						// Files
						File	lFile = new File(lAppDirectory, lCursor);
							InputStream						lFileIs = null;
							OutputStream					lFileOs = null;
							String lFileInMD5	=	"";
							String lFileOutMD5	=	"";
							// An existing copy with the same MD5 skips both copy and extraction,
							// so extracted files are not refreshed then. A null hash from a read
							// error counts as a difference.
							if	(lFile.exists())	{
								lFileInMD5	= fileToMD5(lAssetMgr.open(pAssetsDirectory + File.separator  + lCursor));
								lFileOutMD5	= fileToMD5(new FileInputStream(lFile));
								if( lFileInMD5 == null || lFileOutMD5 == null || ! lFileInMD5.equals(lFileOutMD5)	)	{
									if(KLog.IF()) {
										KLog.v("stdout", "copyDataAssets >> Delete (for update) file: " + lFile);
									}
									lFile.delete();
								} else	{
									if(KLog.IF()) {
										KLog.v("stdout", "copyDataAssets >> No need to update file: " + lFile);
									}
									continue;
								}
							}
							byte[] buffer = new byte[1024 * 5];
							try {
								lFileIs	= lAssetMgr.open(pAssetsDirectory + File.separator + lCursor);
								lFileOs	= new BufferedOutputStream(new FileOutputStream(lFile.toString(), true));
								// Copied in 5 KB chunks. A read() result of 0 or -1 ends the loop.
								int read = lFileIs.read(buffer);
								while (read > 0) {
									lFileOs.write(buffer, 0, read);
									read = lFileIs.read(buffer);
								}
								if(KLog.IF()) {
									KLog.v("stdout", "copyDataAssets >> Add file: " + lFile);
								}
							} finally {
								// Both streams are closed on failure too.
								if (lFileIs != null) lFileIs.close();
								if (lFileOs != null) lFileOs.close();
							}
							
							if(modeZIP) {
								// Extraction runs after both streams are closed, so the whole zip
								// is on disk. When it fails the copy is deleted, so the next call
								// copies and extracts it again instead of skipping it on its MD5.
								if (!unpackZip(lAppDirectory.getAbsolutePath() + File.separator, lCursor))
									lFile.delete();
							}
					}
				}
			}
		}
		catch (	Exception	e	)
		{
			if(KLog.IF())
				KLog.e("stdout", "crash a l'ecriture des fichiers", e);
		}
	}
	
	
	/**
	 * Always closes the stream, including on error, so callers must not reuse it.
	 */
	public static String fileToMD5(InputStream inputStream)
	// Returns the MD5 of the stream as a string of 32 hex digits, or null on error
	{
		try 
		{
			byte[] buffer = new byte[1024];
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while (numRead != -1) 
			{
				numRead = inputStream.read(buffer);
				if (numRead > 0) digest.update(buffer, 0, numRead);
			}
			byte [] md5Bytes = digest.digest();
			return convertHashToString(md5Bytes);
		} 
		catch (Exception e) 
		{
			return null;
		} 
		finally 
		{
			if (inputStream != null) 
			{
				try 
				{
					inputStream.close();
				} 
				catch (Exception e) { }
			}
		}
	}
	
	 @SuppressLint("DefaultLocale")
	 private static String convertHashToString(byte[] md5Bytes) 
	 {
	        String returnVal = "";
	        for (int i = 0; i < md5Bytes.length; i++) 
	        {
	                // Adding 0x100 forces three hex digits and substring(1) keeps the last two,
	                // which preserves a leading zero: byte 0x0A gives 266, then "10a", then "0a".
	                returnVal += Integer.toString(( md5Bytes[i] & 0xff ) + 0x100, 16).substring(1);
	        } 
	        // 16 MD5 bytes give 32 uppercase digits, so both hashes compared in copyDataAssets
	        // share one case.
	        return returnVal.toUpperCase();
	 }

	/**
	 * Check if the permission "permission" has been asked by app
	 * 
	 * @param ctx
	 * @param permission
	 * @return true if the permission is requested by the app
	 */
	public static boolean hasPermission(Context ctx, String permission) {
		PackageInfo pi;
		try {
			pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_PERMISSIONS);
			// Checks the permissions declared in the manifest, not whether they were granted.
			// Matching is exact and case sensitive.
			if(pi == null || pi.requestedPermissions == null) {
				return false;
			}
			for(String p : pi.requestedPermissions) {
				if(p.equals(permission))
					return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}			
		return false;
	}

	/**
	 * Check that the device is NEXUS 4 one
	 * @return true if the device product or model matches one of the known ids
	 */
	public static boolean is_Nexus4Model() {
		final String nexus4_ProductID = "mako";
		final String nexus5_ProductID = "occam";

		// Case-insensitive match on PRODUCT or MODEL; either id returns true.
		if(Build.PRODUCT.equalsIgnoreCase(nexus4_ProductID) ||
				Build.MODEL.equalsIgnoreCase(nexus4_ProductID) ||
				Build.PRODUCT.equalsIgnoreCase(nexus4_ProductID))

			return true;
		if(Build.PRODUCT.equalsIgnoreCase(nexus5_ProductID) ||
		   Build.MODEL.equalsIgnoreCase(nexus5_ProductID) ||
		   Build.PRODUCT.equalsIgnoreCase(nexus5_ProductID)) {
			return true;
		}
			
		return false;
	}
	
	/**
	 * Check the internet connection availability
	 * 
	 * @param _ctx
	 * 
	 * @return true if connected
	 */
	public static boolean isNetworkAvailable(Context _ctx) {
		ConnectivityManager connectivityManager 
	          = (ConnectivityManager) _ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Needs the ACCESS_NETWORK_STATE permission. A null result means there is no active
		// network.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		
		if(activeNetworkInfo != null && activeNetworkInfo.isConnected())
			return true;
		
		return false;
	}
}
