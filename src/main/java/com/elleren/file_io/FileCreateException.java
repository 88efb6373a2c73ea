package com.elleren.file_io;

/**
 * An output file or directory could not be created or written.
 */
public class FileCreateException extends Exception {

    public FileCreateException(String message, Throwable cause) {
        super(message, cause);
    }
}
