/*
 * Carries one downloaded block back from PhotoCommand to PhotoManager: its data, the received
 * count reported for it and, for the first block only, the total photo size.
 */
package com.velnelin.laserexaminerlib.core;

class PhotoDownloadResult
{
	private int photoSize;
	private int receivedBytes;
	private byte[] photoBytes;
	
	private PhotoDownloadResult(int photoSize, int receivedBytes, byte[] photoBytes)
	{
		this.photoSize = photoSize;
		this.receivedBytes = receivedBytes;
		this.photoBytes = photoBytes;
	}
	
	/**
	 * Leaves photoSize at 0; later blocks never carry the total size.
	 */
	private PhotoDownloadResult(int receivedBytes, byte[] photoBytes)
	{
		this.receivedBytes = receivedBytes;
		this.photoBytes = photoBytes;
	}
	
	/**
	 * Used for the block that carries the total photo size.
	 */
	static PhotoDownloadResult createFirstResult(int photoSize, int receivedBytes, byte[] photoBytes)
	{
		return new PhotoDownloadResult(photoSize, receivedBytes, photoBytes);
	}
	
	static PhotoDownloadResult createInProgressResult(int receivedBytes, byte[] photoBytes)
	{
		return new PhotoDownloadResult(receivedBytes, photoBytes);
	}

	int getPhotoSize()
	{
		return photoSize;
	}

	int getReceivedBytes()
	{
		return receivedBytes;
	}

	byte[] getPhotoBytes()
	{
		return photoBytes;
	}
}
