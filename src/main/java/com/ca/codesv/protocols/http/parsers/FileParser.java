package com.ca.codesv.protocols.http.parsers;

import com.google.common.base.Function;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a file, from the file system or else from the class path, and hands its bytes to a parser.
 *
 * @param <T> the type that the parser makes
 */
public class FileParser<T> {

    /**
     * @param fileName path of the file, or name of a class path resource
     * @param parser   turns the bytes of the file into the result
     * @return what the parser made of the file
     * @throws IllegalArgumentException when the file cannot be read
     */
    public T parseFile(String fileName, Function<byte[], ? extends T> parser) {
        try {
            File file = new File(fileName);
            if (file.isFile()) {
                return parser.apply(Files.toByteArray(file));
            }
            InputStream resource = Thread.currentThread().getContextClassLoader().getResourceAsStream(fileName);
            if (resource == null) {
                throw new IllegalArgumentException("File not found: " + fileName);
            }
            try {
                return parser.apply(ByteStreams.toByteArray(resource));
            } finally {
                resource.close();
            }
        } catch (IOException e) {
            throw new IllegalArgumentException("Cannot read file: " + fileName, e);
        }
    }
}
