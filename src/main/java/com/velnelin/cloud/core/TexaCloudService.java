package com.velnelin.cloud.core;

/**
 * This is the base abstract class for the cloud services.
 */
public abstract class TexaCloudService {

    //Abstract Methods
    /**
     * Use this method to get the Tag of your current class.
     * @return the Tag of the current class
     */
    public abstract String getTag();

}
