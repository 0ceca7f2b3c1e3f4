/*
 * Runs the full photo acquisition: it configures the camera for a wear type, sends the photo
 * request, polls until the device reports the photo is ready, downloads the photo block by block
 * and returns it with a header prepended. getPhotoFromDevice is the entry point; it calls
 * setCamera, setPhoto, executePhotoDownloadProcedure and downloadPhoto in that order, and these
 * share the token, wearType, download counters and photoProcedureStatus fields. stopPhotoProcedure
 * only changes photoProcedureStatus, which the procedure checks at fixed points, so a stop takes
 * effect at the next check rather than at once.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

class PhotoManager
{
	private final static String TAG = PhotoManager.class.getSimpleName();
	private final static CameraMode defaultCameraMode = CameraMode.MANUAL;
	private final static AcquisitionMode defaultAcquisitionMode = AcquisitionMode.GREEN;
	
	/**
	 * Sent with each photo request and given to the resulting Photo; it advances only after a
	 * completed download.
	 */
	private byte token = 0;
	private AcquisitionMode acquisitionMode;
	private WearType wearType;
	
	private int photoSize;
	private int receivedBytes = 0;
	private boolean photoIsReady = false;
	private byte[] photoBytes;
	
	/**
	 * OFF when idle, ON while a photo is being acquired, STOP_PROC once a stop has been requested
	 * during that run.
	 */
	private enum PhotoProcedureStatus
	{
		OFF,
		ON,
		STOP_PROC,
	}
	
	private PhotoProcedureStatus photoProcedureStatus = PhotoProcedureStatus.OFF;
	
	private InputStream inputStream;
	private OutputStream outputStream;
	
	private PhotoCommand photoCommand;
	
	enum PhotoIsReadyResult
	{
		NOT_READY,
		READY,
		USB_CABLE_PLUGGED,
		ERROR
	}
	
	PhotoManager(InputStream inputStream, OutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		photoCommand = new PhotoCommand(inputStream, outputStream);
	}
	
	/**
	 * A new stream needs a new PhotoCommand, and clearing wearType forces the next photo to
	 * configure the camera again.
	 */
	void setStream(InputStream inputStream, OutputStream outputStream)
	{
		this.inputStream = inputStream;
		this.outputStream = outputStream;
		photoCommand = new PhotoCommand(inputStream, outputStream);
		wearType = null;
	}
	
	/**
	 * Makes up to three attempts. Each one sets manual camera mode, waits 400 ms, writes the
	 * camera values chosen by wear type (16 and 48 for TYRE, 16 and 14 for DISC), switches to PC
	 * measurement mode and sets laser power to 100. Any failed step starts the next attempt, and
	 * the method returns true as soon as one attempt succeeds in full.
	 */
	private boolean setCamera(WearType cameraWearType)
	{
		boolean bRet = false;
		CameraMode camMode = defaultCameraMode;
		acquisitionMode = defaultAcquisitionMode;
		this.wearType = cameraWearType;
		
		CameraCommand camCommand = new CameraCommand(inputStream, outputStream);
		
		for (int i = 0; i < 3; i++)
		{
			camMode = CameraMode.AUTO;
			
			if (defaultCameraMode == CameraMode.MANUAL)
			{
				camMode = CameraMode.MANUAL;
			}
			
			if (camCommand.setCamera(camMode))
			{
				if (defaultCameraMode == CameraMode.MANUAL)
				{
					try
					{
						Thread.sleep(400);
					}
					catch (InterruptedException e)
					{
						return false;
					}
					
					switch (wearType)
					{
						case TYRE:
							bRet = camCommand.setCamera(CameraMode.WRITE, (byte) 16, (byte) 48);
							break;
						case DISC:
							bRet = camCommand.setCamera(CameraMode.WRITE, (byte) 16, (byte) 14);
							break;
						default:
							bRet = false;
							break;
					}
					
					if (bRet)
					{
						ModeMeasCommand modeMeasCommand = new ModeMeasCommand(inputStream, outputStream);
						bRet = modeMeasCommand.setModeMeas(ModeMeas.PC);
						if(bRet)
						{
							LaserPowerCommand laserPowerCommand = new LaserPowerCommand(inputStream, outputStream);
							bRet = laserPowerCommand.setLaserPower(100);
						}
					}
					
					if (!bRet)
					{
						continue;
					}
				}
				
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Steps 0 to 3 select the values 14, 3, 9 and 30; any other step keeps 14. Setting wearType to
	 * DISC means a following getPhotoFromDevice call for DISC skips the normal camera setup and
	 * keeps these calibration values.
	 */
	boolean setCameraForCalibration(final int step)
	{
		boolean bRet = true;
		acquisitionMode = defaultAcquisitionMode;
		this.wearType = WearType.DISC;
		int gainAndExposure = 14;

		switch (step)
		{
			case 0:
				gainAndExposure = 14;
				break;

			case 1:
				gainAndExposure = 3;
				break;

			case 2:
				gainAndExposure = 9;
				break;

			case 3:
				gainAndExposure = 30;
				break;
		}

		CameraCommand camCommand = new CameraCommand(inputStream, outputStream);
		bRet = camCommand.setCamera(CameraMode.WRITE, (byte) 16, (byte) gainAndExposure);

		return bRet;
	}
	
	private void clearPhotoData()
	{
		photoIsReady = false;
		photoBytes = new byte[0];
		photoSize = 0;
		receivedBytes = 0;
	}
	
	private boolean setPhoto(PhotoDelegate updateDelegate)
	{
		clearPhotoData();
		boolean bRet = photoCommand.setPhoto(this.token, this.acquisitionMode, this.wearType);
		
		if (updateDelegate != null)
		{
			updateDelegate.onPhotoSet();
		}
		
		return bRet;
	}
	
	/**
	 * Example: token 127 becomes int 128, 128 % 255 is 128, and the cast gives -128; from -1 the
	 * next token is 0.
	 */
	private void setNewToken()
	{
		int doubleByteToken = token;
		doubleByteToken = (doubleByteToken + 1) % 255;
		token =(byte) doubleByteToken;
	}
	
	/**
	 * A reply of 1 also sets photoIsReady, which downloadPhoto requires; a null value is reported
	 * as ERROR.
	 */
	private PhotoIsReadyResult photoIsReady()
	{
		CommandOutput<Integer> output = photoCommand.checkPhotoIsReady();
		Integer isPhotoReadyResult = output.getValue();
		
		if (isPhotoReadyResult != null)
		{
			switch (isPhotoReadyResult.intValue())
			{
				case 1:
					photoIsReady = true;
					return PhotoIsReadyResult.READY;
				case 2:
					return PhotoIsReadyResult.USB_CABLE_PLUGGED;
				default:
					return PhotoIsReadyResult.NOT_READY;
			}
		}
		else
		{
			return PhotoIsReadyResult.ERROR;
		}
	}
	
	/**
	 * Only a running procedure can be stopped; the request is noticed at the next status check in
	 * the photo or download steps.
	 */
	void stopPhotoProcedure()
	{
		if (this.photoProcedureStatus == PhotoProcedureStatus.ON)
		{
			this.photoProcedureStatus = PhotoProcedureStatus.STOP_PROC;
		}
	}
	
	/**
	 * Camera setup is skipped when the requested wear type matches the one already configured. If
	 * setup fails, wearType is cleared so the next call tries again. Every return path puts the
	 * status back to OFF, and null is returned for a failure, a stop or a photo that could not be
	 * downloaded.
	 */
	Photo getPhotoFromDevice(final WearType cameraWearType, PhotoDelegate updateDelegate)
	{
		boolean bCamSet = false;
		
		if (this.wearType != null)
		{
			if (this.wearType == cameraWearType)
			{
				bCamSet = true;
			}
			else
			{
				this.wearType = cameraWearType;
			}
		}
		else
		{
			this.wearType = cameraWearType;
		}
		
		this.photoProcedureStatus = PhotoProcedureStatus.ON;
		
		if (!bCamSet)
		{
			boolean cameraIsSet = setCamera(cameraWearType);
			
			if (!cameraIsSet)
			{
				this.wearType = null;
				this.photoProcedureStatus = PhotoProcedureStatus.OFF;
				return null;
			}
		}
		if (this.photoProcedureStatus == PhotoProcedureStatus.STOP_PROC)
		{
			this.photoProcedureStatus = PhotoProcedureStatus.OFF;
			return null;
		}
		
		// onPhotoSet is called whether or not the request succeeded.
		boolean setPhotoSuccessful = setPhoto(updateDelegate);
		
		if (setPhotoSuccessful)
		{
			if (this.photoProcedureStatus == PhotoProcedureStatus.STOP_PROC)
			{
				this.photoProcedureStatus = PhotoProcedureStatus.OFF;
				return null;
			}

			// If the command set_photo is received and no errors occurred
			// the photo download procedure can start.
			Photo photo = executePhotoDownloadProcedure(updateDelegate);
			this.photoProcedureStatus = PhotoProcedureStatus.OFF;
			
			if(photo != null)
			{
				return photo;
			}
			else
			{
				return null;
			}
		}
		else
		{
			this.photoProcedureStatus = PhotoProcedureStatus.OFF;
			return null;
		}
	}
	
	/**
	 * Waits one second before each readiness check and repeats only while the photo is not ready
	 * and no stop is requested. A ready photo is downloaded; a plugged USB cable, an error or an
	 * interrupted wait ends the procedure with null.
	 */
	private Photo executePhotoDownloadProcedure(PhotoDelegate updateDelegate)
	{
		Photo photo = null;
		
		try
		{
			while (this.photoProcedureStatus == PhotoProcedureStatus.ON)
			{
				Thread.sleep(1000);
				PhotoIsReadyResult photoIsReadyResult = photoIsReady();
				
				switch (photoIsReadyResult)
				{
					case NOT_READY:
						continue;
					case READY:
						photo = downloadPhoto(updateDelegate);
						break;
					case USB_CABLE_PLUGGED:
						if (updateDelegate != null)
						{
							updateDelegate.onUsbLinked();
						}
						break;
					default:
						break;
				}
				
				return photo;
			}
		}
		catch (InterruptedException e)
		{
			// do nothing
		}
		
		return photo;
	}
	
	/**
	 * Does nothing unless a readiness check set photoIsReady. After the first block, each request
	 * asks for data starting at the running received count, and a stop or a failed block discards
	 * everything collected. The finished photo gets a 12-byte header: byte 0 is the acquisition
	 * mode, a 4-byte data length is written at offset 4 and the rest is zero, so 50000 data bytes
	 * become a 50012-byte array. The Photo takes the current token, and only then is the token
	 * advanced.
	 */
	private Photo downloadPhoto(PhotoDelegate updateDelegate)
	{
		boolean startFound = false;
		
		if (photoIsReady)
		{
			startFound = true;
		}
		
		if (!startFound)
		{
			return null;
		}
		
		if (updateDelegate != null)
		{
			updateDelegate.onPhotoDownloadStarted();
		}
		
		CommandOutput<PhotoDownloadResult> output = this.photoCommand.startPhotoDownload();
		PhotoDownloadResult result = output.getValue();
		
		if (result != null && this.photoProcedureStatus != PhotoProcedureStatus.STOP_PROC)
		{
			boolean bProceed = manageDownloadResultData(result, true);
			
			if (updateDelegate != null)
			{
				updateDelegate.onPhotoDownloadProgressUpdate(this.receivedBytes, this.photoSize);
			}
			
			while (bProceed)
			{
				int readPtr = this.receivedBytes;
				result = this.photoCommand.continuePhotoDownload(readPtr).getValue();
				
				if (this.photoProcedureStatus == PhotoProcedureStatus.STOP_PROC)
				{
					clearPhotoData();
					return null;
				}
				
				if (result == null)
				{
					clearPhotoData();
					return null;
				}
				
				bProceed = manageDownloadResultData(result, false);
				
				if (bProceed)
				{
					if (updateDelegate != null)
					{
						updateDelegate.onPhotoDownloadProgressUpdate(this.receivedBytes, this.photoSize);
					}
				}
			}
			
			byte[] finalPacketHeader = new byte[12];
			Arrays.fill(finalPacketHeader, (byte) 0);
			
			byte acquisitionModeByte = acquisitionMode.getValue();
			finalPacketHeader[0] = acquisitionModeByte;
			
			CommunicationUtils.write32(finalPacketHeader, 4, this.photoBytes.length);
			this.photoBytes = CommunicationUtils.concatenateByteArrays(finalPacketHeader, this.photoBytes);
			
			if (updateDelegate != null)
			{
				updateDelegate.onPhotoDownloadedCompleted();
			}
			
			Photo photo = new Photo(token, this.photoBytes);
			setNewToken();
			
			return photo;
		}
		else
		{
			clearPhotoData();
			return null;
		}
	}
	
	
	/**
	 * @param photoDownloadResult Object received after a download photo
	 * command was issued.
	 * @param isFirstIteration True if this is the first iteration
	 * of photo download procedure, false if the photo bytes is incomplete:
	 * it is needed to continue downloading it.
	 * @return Return if need to continue downloading photo bytes
	 */
	private boolean manageDownloadResultData(final PhotoDownloadResult photoDownloadResult, 
			final boolean isFirstIteration)
	{
		// Example: size 1000, and the first block reports 600, so the download continues; a second
		// block reporting 400 brings the total to 1000, but because that block had data one more
		// request is made, and an empty reply then ends the loop.
		byte[] photoBytesTemp = photoDownloadResult.getPhotoBytes();
		
		if (isFirstIteration)
		{
			this.photoSize = photoDownloadResult.getPhotoSize();
			this.receivedBytes = photoDownloadResult.getReceivedBytes();
			this.photoBytes = photoBytesTemp;
		}
		else
		{
			this.receivedBytes += photoDownloadResult.getReceivedBytes();
			this.photoBytes = CommunicationUtils.concatenateByteArrays(photoBytes, photoBytesTemp);
		}
		
		return photoBytesTemp.length != 0 || this.receivedBytes < this.photoSize;
	}
}
