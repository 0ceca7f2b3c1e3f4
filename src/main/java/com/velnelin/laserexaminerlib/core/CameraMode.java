/*
 * Lists the camera command modes and the first parameter byte each one sends in CameraCommand.
 */
package com.velnelin.laserexaminerlib.core;

enum CameraMode {

    AUTO, MANUAL, READ, WRITE;

    byte getValue(){
        switch (this) {
            case AUTO:
                return 0x61;
            case READ:
                return 0x72;
            case WRITE:
                return 0x77;
            // Only MANUAL reaches the default branch, since the other three constants have their
            // own cases.
            default:
                return 0x6D;
        }
    }
    
}
