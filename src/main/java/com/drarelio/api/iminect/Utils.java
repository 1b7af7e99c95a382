package com.drarelio.api.iminect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

/**
 * Turns 16-bit depth or IR frames into RGB888 pictures. The boolean arguments come from
 * ImiDevice.saveFrameToPicture; nothing in the SDK says what they select, so every frame gets
 * the same grey scale, from 0 up to the frame's largest sample.
 */
public class Utils {
    public static ByteBuffer depth2RGB888(ImiDevice.ImiFrame frame, boolean flag1, boolean flag2) {
        return toGreyRGB888(frame);
    }

    public static ByteBuffer ir2RGB888(ImiDevice.ImiFrame frame, boolean flag) {
        return toGreyRGB888(frame);
    }

    private static ByteBuffer toGreyRGB888(ImiDevice.ImiFrame frame) {
        ByteBuffer data = frame.getData().duplicate();
        data.position(0);
        ShortBuffer samples = data.order(ByteOrder.nativeOrder()).asShortBuffer();
        int pixels = frame.getWidth() * frame.getHeight();
        int max = 1;
        for (int i = 0; i < pixels; i++) {
            max = Math.max(max, samples.get(i) & 0xFFFF);
        }
        ByteBuffer rgb = ByteBuffer.allocateDirect(pixels * 3);
        for (int i = 0; i < pixels; i++) {
            byte grey = (byte) ((samples.get(i) & 0xFFFF) * 255 / max);
            rgb.put(grey).put(grey).put(grey);
        }
        rgb.position(0);
        return rgb;
    }
}
