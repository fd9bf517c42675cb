// Stand-in for the persistent queue library (not on Maven Central): a FIFO queue of serializable elements kept in a file of the app's files dir.
package com.gaborcselle.persistent;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedList;

public class PersistentQueue<E extends Serializable>
{
    private final File file;
    private final LinkedList<E> elements;

    @SuppressWarnings("unchecked")
    private PersistentQueue(File file) throws IOException
    {
        this.file = file;
        if (file.exists())
        {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file)))
            {
                elements = (LinkedList<E>) in.readObject();
            }
            catch (ClassNotFoundException e)
            {
                throw new IOException(e);
            }
        }
        else
        {
            elements = new LinkedList<E>();
        }
    }

    public static <E extends Serializable> PersistentQueue<E> open(Context context, String name) throws IOException
    {
        return new PersistentQueue<E>(new File(context.getFilesDir(), name + ".queue"));
    }

    public synchronized void add(E element) throws IOException
    {
        elements.addLast(element);
        save();
    }

    public synchronized E peek()
    {
        return elements.peekFirst();
    }

    public synchronized E remove() throws IOException
    {
        E first = elements.pollFirst();
        save();
        return first;
    }

    public synchronized E dequeue() throws IOException
    {
        return remove();
    }

    public synchronized boolean isEmpty()
    {
        return elements.isEmpty();
    }

    public synchronized int size()
    {
        return elements.size();
    }

    private void save() throws IOException
    {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
        {
            out.writeObject(elements);
        }
    }

    /** The elements from the head, as they are now. */
    public synchronized java.util.Iterator<E> iterator()
    {
        return new java.util.ArrayList<E>(elements).iterator();
    }
}
