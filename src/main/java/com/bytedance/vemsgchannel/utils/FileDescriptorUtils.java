/*
 * Helpers for the shared-memory stream: a random UUID string used as stream id and file name, and
 * a duplicated ParcelFileDescriptor for a MemoryFile.
 */
package com.bytedance.vemsgchannel.utils;

import android.os.MemoryFile;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.lang.reflect.Method;
import java.util.UUID;

public class FileDescriptorUtils {

    public static String generateId() {
        return UUID.randomUUID().toString();
    }

    public static ParcelFileDescriptor getParcelFileDesc(MemoryFile file) {
        try {
            // The MemoryFile descriptor is obtained by reflection and duplicated, so the returned
            // descriptor is separate from the file's own.
            Method getFileDescriptorMethod = MemoryFile.class.getDeclaredMethod("getFileDescriptor");
            FileDescriptor fileDescriptor = (FileDescriptor) getFileDescriptorMethod.invoke(file);
            return ParcelFileDescriptor.dup(fileDescriptor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any reflection or dup failure is printed and yields null.
        return null;
    }
}
