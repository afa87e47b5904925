/*
 * Writes request and response bodies to text files when the codesv.export system property names a
 * folder that exists or can be created. One exporter serves one request: it writes the request
 * body when built, then each later response body under the same prefix. Responses are numbered per
 * exporter, and requests per operation name across the whole JVM. File write errors are logged,
 * not thrown.
 */
package com.ca.codesv.engine;

import com.ca.codesv.sdk.RawRequest;
import com.ca.codesv.sdk.RawResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RrPairsExporter {

    private static Logger logger = LoggerFactory.getLogger(RrPairsExporter.class);

    private static final String SEPARATOR = "-";
    private static final String REQUEST = "req";
    private static final String RESPONSE = "rsp";
    private static final String FILE_EXTENSION = ".txt";

    /**
     * Read once per exporter; a null value leaves exporting off for this instance.
     */
    private String rootFolder = System.getProperty("codesv.export");

    /**
     * Static, so request numbers keep counting across all exporters and are never reset.
     */
    private static final Map<String, Integer> requestMap = new ConcurrentHashMap<>();

    private String filePrefix;
    private RawRequest request;
    private int responseCounter = 0;

    public RrPairsExporter(RawRequest rawRequest) {
        this.request = rawRequest;

        if (isActive()) {
            // The separator is added after the folder check, so later isActive calls check the
            // path with a trailing separator.
            rootFolder = rootFolder.concat(File.separator);
            filePrefix = generateRequestFilePrefix(rawRequest);

            saveRequest();
        }
    }

    private void saveRequest() {
        StringBuffer requestFilePath = new StringBuffer();

        requestFilePath.append(rootFolder)
            .append(filePrefix)
            .append(REQUEST)
            .append(FILE_EXTENSION);

        logger.debug("Trying to generate request file: {}", requestFilePath.toString());

        createFile(requestFilePath.toString(), request.getRawBody().getBody());
    }

    public void saveResponse(RawResponse rawResponse) {
        if (isActive()) {
            StringBuffer responseFilePath = new StringBuffer();
            // Example: the prefix getUser-0- gives getUser-0-rsp0.txt, and the next response gives
            // getUser-0-rsp1.txt.
            responseFilePath.append(rootFolder)
                    .append(filePrefix)
                    .append(RESPONSE)
                    .append(responseCounter)
                    .append(FILE_EXTENSION);

            logger.debug("Trying to generate response file: {}", responseFilePath.toString());

            createFile(responseFilePath.toString(), rawResponse.getRawBody().getBody());

            responseCounter++;
        }
    }

    private boolean isActive() {
        // Checked again on every save, so a folder removed in between is created again.
        if (rootFolder == null) {
            return false;
        } else {
            return isValidPath(rootFolder);
        }
    }

    private boolean isValidPath(String exportPath) {
        File file = new File(exportPath);

        if (!file.exists()) {
            logger.debug("Given folder on path: {} does not exists. Trying to create it.", exportPath);

            // mkdirs also creates missing parent folders; if it fails, nothing is written for this
            // call.
            if (!file.mkdirs()) {
                logger.error("Cannot create a folder for export on given path: {}.", exportPath);
                return false;
            }
        }

        return true;
    }

    private String generateRequestFilePrefix(RawRequest rawRequest) {
        StringBuffer buffer = new StringBuffer();
        // Example: the operation getUser gives the key getUser-; its first request gets number 0
        // and the prefix getUser-0-, and the next one gets getUser-1-.
        String operationKey = new StringBuffer().append(rawRequest.getOperationName()).append(SEPARATOR).toString();
        Integer operationNumber = getRequestNumber(operationKey);

        buffer.append(operationKey)
                .append(operationNumber)
                .append(SEPARATOR);

        return buffer.toString();
    }

    private static synchronized Integer getRequestNumber(String fileNamePrefix) {
        Integer number = requestMap.get(fileNamePrefix);

        // A key seen for the first time starts at 0, and each later request gets the stored value
        // plus one; one exporter at a time, so two requests never get the same number.
        if (number == null) {
            requestMap.put(fileNamePrefix, 0);
            return 0;
        } else {
           requestMap.put(fileNamePrefix, ++number);
           return number;
        }
    }

    private void createFile(String filePath, byte[] body) {

        File file = new File(filePath);

        FileOutputStream output = null;

        try {
            // An existing file at the same path is overwritten.
            output = new FileOutputStream(file);
            output.write(body);

        } catch (Exception e) {
            logger.error("Error during saving file.", e);
        } finally {
            // the stream is null when the file could not be opened
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    logger.error("Error during closing output stream.", e);
                }
            }
        }
    }
 }
