/*
 * Holds a downloaded photo's bytes together with the token of the request that produced it.
 */
package com.velnelin.laserexaminerlib.core;

class Photo
{
	private int token;
	private byte[] photoBytes;
	
	Photo(int token, byte[] photoBytes)
	{
		this.token = token;
		this.photoBytes = photoBytes;
	}
	
	int getToken()
	{
		return token;
	}

	byte[] getPhotoBytes()
	{
		return photoBytes;
	}
	
	/**
	 * Two photos are equal when their tokens match, whatever their bytes contain.
	 */
	@Override
    public boolean equals(Object o)
	{
        if (o instanceof Photo)
        {
            Photo photo = (Photo)o;
            return this.token == photo.token;
        }
        else
        {
            return false;
        }
    }
}
