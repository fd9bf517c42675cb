/*
 * Walks each root path in turn with an explicit stack, yielding regular files one at a time as
 * FileScanObj. findNext pops entries, expands folders by pushing their children, and moves to the
 * next root once the stack is empty. hasNext caches the found file in nextFile until next hands it
 * out. The walk starts lazily, so open does nothing and reset only clears the state.
 */
package com.zenrivio.dsf.scan.impl;

import android.content.Context;

import com.zenrivio.dsf.common.ContentType;
import com.zenrivio.dsf.scan.core.ContentEnumerator;
import com.zenrivio.dsf.scan.core.ScanObj;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Enumerates the files under the given paths (folders are walked depth first).
 */
public class FileEnumerator implements ContentEnumerator {
    private final List<String> roots;
    private final Deque<File> stack = new ArrayDeque<File>();
    private File nextFile = null;
    private int rootsDone = 0;
    private float weight = 1.0f;

    public FileEnumerator(Context context, String path) {
        this(context, Collections.singletonList(path));
    }

    public FileEnumerator(Context context, List<String> paths) {
        this.roots = new ArrayList<String>(paths);
    }

    private File findNext() {
        while (true) {
            if (stack.isEmpty()) {
                if (rootsDone >= roots.size()) {
                    return null;
                }
                String root = roots.get(rootsDone++);
                // Null roots are skipped, and a root that is a plain file is returned as is.
                if (root != null) {
                    stack.push(new File(root));
                }
                continue;
            }
            File f = stack.pop();
            if (f.isDirectory()) {
                File[] children = f.listFiles();
                // listFiles gives null for a folder that cannot be read, and such a folder adds
                // nothing. Children are pushed in reverse so they are popped in the order
                // listFiles returned them.
                if (children != null) {
                    for (int i = children.length - 1; i >= 0; i--) {
                        stack.push(children[i]);
                    }
                }
            } else if (f.isFile()) {
                return f;
            }
        }
    }

    @Override
    public void close() {
        stack.clear();
        nextFile = null;
        rootsDone = 0;
    }

    @Override
    public String getEnumeratorName() {
        return getClass().getName();
    }

    @Override
    public String getSupportedContentType() {
        return ContentType.FILE.getTypeString();
    }

    @Override
    public float getWeight() {
        return weight;
    }

    public void setWeight(float weight) {
        this.weight = weight;
    }

    @Override
    public boolean hasNext() {
        if (nextFile == null) {
            nextFile = findNext();
        }
        return nextFile != null;
    }

    @Override
    public ScanObj next() {
        if (!hasNext()) {
            return null;
        }
        ScanObj obj = new FileScanObj(nextFile.getPath());
        obj.attachToken("DeviceContentEnumerator.Progress",
                roots.isEmpty() ? 1.0f : (float) (rootsDone - (stack.isEmpty() ? 0 : 1)) / roots.size());
        nextFile = null;
        return obj;
    }

    @Override
    public void open() {
    }

    @Override
    public void reset() {
        close();
    }
}
