/*
 * Represents a file by its path, which serves as its id, display name and URI, so its threat key
 * joins the file content type with the path; getData returns null because the object is of URI
 * type.
 */
package com.zenrivio.dsf.scan.impl;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ScanObj;

/**
 * A file, scanned by its path.
 */
public class FileScanObj extends ScanObj {
    private final String path;

    public FileScanObj(String path) {
        super(ContentType.FILE.getTypeString());
        this.path = path;
    }

    @Override
    public byte[] getData() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return path;
    }

    @Override
    public String getID() {
        return path;
    }

    @Override
    public DataType getObjType() {
        return DataType.URI;
    }

    @Override
    public String getURI() {
        return path;
    }
}
