/*
 * Lists the camera acquisition modes and the byte each one is encoded as.
 */
package com.velnelin.laserexaminerlib.core;

enum AcquisitionMode {RAW, GREEN, GREEN_BIN, GREEN_BIN2, ELAB_GREEN, ELAB_GREEN_BIN;

    byte getValue(){
        // Bytes follow declaration order from 0x00 to 0x05. All six constants are handled, so the
        // 0xFF default is not reached by the current constants.
        switch (this) {
            case RAW:
                return 0x00;
            case GREEN:
                return 0x01;
            case GREEN_BIN:
                return 0x02;
            case GREEN_BIN2:
                return 0x03;
            case ELAB_GREEN:
                return 0x04;
            case ELAB_GREEN_BIN:
                return 0x05;
            default:
                return (byte) 0xFF;
        }
    }

}
