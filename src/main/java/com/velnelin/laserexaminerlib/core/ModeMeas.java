/*
 * Lists the measurement modes and maps each to the byte sent to the device.
 */
package com.velnelin.laserexaminerlib.core;

enum ModeMeas
{
    PC,
    DISC_DEVICE,
    TYRE_DEVICE;

    byte getValue()
    {
        switch(this)
        {
            case PC:
                return 0;
            case DISC_DEVICE:
                return 1;
            case TYRE_DEVICE:
                return 2;
        }

        // The switch covers every constant, so this return is reached only because Java requires
        // one after the switch.
        return 0;
    }
}
