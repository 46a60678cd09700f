/*
 * Subclasses get the disk copy through Java serialization while implementing the Parcelable part
 * themselves. save writes the whole object graph, load reads it back as a plain Object for the
 * caller to cast, and delete removes it; all three address the same file name in the app's private
 * files folder.
 */
package com.selralia.bases.models;

import android.content.Context;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the app's models. Parcelable for intents and bundles: each subclass writes its own
 * fields (writeToParcel, describeContents) and has its own CREATOR. Serializable for the copy kept
 * on disk: save, load and delete work on a file in the app's private files.
 */
public abstract class BaseModelPersistent implements Parcelable, Serializable {

	/**
	 * Fixed so saved files keep reading back; changing it makes load throw for every file saved
	 * before.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Writes this model (and everything it holds) to the private file fileName, replacing it.
	 */
	public void save(Context context, String fileName) throws IOException {
		ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
		try {
			// Every object reached from this one must be Serializable, or writeObject throws.
			out.writeObject(this);
		} finally {
			out.close();
		}
	}

	/**
	 * Reads the model saved under fileName. Null when nothing was saved under that name; a file
	 * that cannot be read throws.
	 */
	public static Object load(Context context, String fileName) throws ClassNotFoundException, IOException {
		File file = context.getFileStreamPath(fileName);
		// A missing file is the normal empty case and gives null, not an exception.
		if (!file.exists()) {
			return null;
		}
		ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	/**
	 * Removes the file saved under fileName. True if it was there and is gone.
	 */
	public boolean delete(Context context, String fileName) throws IOException {
		File file = context.getFileStreamPath(fileName);
		if (!file.exists()) {
			return false;
		}
		// A failed deleteFile on an existing file becomes an exception, so false from this method
		// only ever means there was no file.
		if (!context.deleteFile(fileName)) {
			throw new IOException("Cannot delete " + file.getPath());
		}
		return true;
	}
}
