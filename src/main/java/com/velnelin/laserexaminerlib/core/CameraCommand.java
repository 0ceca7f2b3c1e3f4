/*
 * Sends the SET_CAM command to switch the camera between auto and manual mode, or to read or write
 * one camera register. setCamera builds the parameter bytes for the mode and records the mode, so
 * readBytes can judge the reply. A READ reply must carry exactly one byte, which is kept for
 * getValueRead.
 */
package com.velnelin.laserexaminerlib.core;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class CameraCommand extends Command {

    private final static String TAG = CameraCommand.class.getSimpleName();

    private CameraMode cameraMode;
    /**
     * Updated only by a successful READ, and otherwise keeps the value from the last such read (0
     * initially).
     */
    private byte valueRead;

    CameraCommand(InputStream inputStream, OutputStream outputStream) {
        super(inputStream, outputStream);
    }

    byte getValueRead() {
        return valueRead;
    }

    /**
     * The parameter length follows the mode: 1 byte for AUTO or MANUAL, 2 for READ (mode,
     * register), 3 for WRITE (mode, register, value). For example setCamera(READ, 0x10, null)
     * sends {READ.getValue(), 0x10}. READ without a register, or WRITE without a register or
     * value, returns false without sending anything.
     */
    boolean setCamera(CameraMode mode, Byte reg, Byte val) {
        switch (mode) {
            case AUTO:
            case MANUAL:
                byte[] param = new byte[1];
                param[0] = mode.getValue();
                // The mode is stored before executeCommand so that readBytes, working from this
                // field, knows which reply shape to expect.
                cameraMode = mode;
                return executeCommand(param, CommandEnum.SET_CAM);

            case READ:
                if(reg == null)
                    return false;
                param = new byte[2];
                param[0] = mode.getValue();
                param[1] = reg;
                cameraMode = mode;
                return executeCommand(param, CommandEnum.SET_CAM);

            case WRITE:
                if(reg == null || val == null)
                    return false;
                param = new byte[3];
                param[0] = mode.getValue();
                param[1] = reg;
                param[2] = val;
                cameraMode = mode;
                return executeCommand(param, CommandEnum.SET_CAM);

            default:
                param = new byte[3];
                param[0] = mode.getValue();
                param[1] = reg;
                param[2] = val;
                return executeCommand(param, CommandEnum.SET_CAM);
        }
    }

    boolean setCamera(CameraMode mode) {
        return setCamera(mode, null, null);
    }

    @Override
    protected boolean readBytes() {
        boolean read = true;
        byte[] bytes = new byte[3000];

        try {
            receiveBytes(bytes, 1000);
        } catch (IOException | InterruptedException e) {
            read = false;
        }

        if(read){
            byte[] response = getResponse(bytes);
            if(response == null) {
                return false;
            }
            // cameraMode must already be set by setCamera. For READ, any reply length other than 1
            // is a failure, while other modes accept any non-null response.
            switch (cameraMode) {
                case READ:
                    if (response.length == 1){
                        valueRead = response[0];
                        return true;
                    }
                    return false;

                default:
                    return true;
            }

        }

        return false;
    }

}
