package com.velnelin.laserexaminerlib.core;

/**
 * Callbacks from PhotoManager run on the thread calling getPhotoFromDevice; every call site allows
 * a null delegate.
 */
interface PhotoDelegate
{
	void onUsbLinked();
	
	/** Method invoked when a set photo command ended 
	 * (photo acquisition started from the lib) */
	void onPhotoSet();
	
	/** Method invoked when the download photo procedure started */
	void onPhotoDownloadStarted();
	
	/**
	 * Receives the running total of received bytes and the size from the first block.
	 */
	void onPhotoDownloadProgressUpdate(int currentDownloadedBytes, int photoSize);
	
	void onPhotoDownloadedCompleted();
}
