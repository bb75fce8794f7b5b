/*
 * Models a playlist with metadata fields and an ordered track list, and moves it in and out of
 * storage through two helpers. Store either reads into its own fresh playlist or writes a given
 * one, using a binary layout of a timestamp, six strings, a count and four strings per track. The
 * Playlist(Store, Context) constructor then copies the result out. Expander fills its own playlist
 * from parallel arrays, and build returns a copy that carries the title, description, subtitle and
 * notes set on the expander. Both report progress through a volatile state that another thread can
 * set to CANCELLED.
 */
package com.evsalix.chansonalibieva;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks. Store reads and writes it as a file in the app's private files, and
 * Expander builds it from the app's string arrays.
 */
final class Playlist
{
  String id, name, title, description, subtitle, notes;
  /**
   * Copies share AudioItem objects, which have only final fields.
   */
  final List<AudioItem> items = new ArrayList<>();

  private Playlist()
  {
  }

  /**
   * Takes what the store read.
   */
  Playlist(Store store, Context context)
  {
    // Copies whatever the store holds, including a partial list after a cancelled or failed read;
    // store.state tells whether the read finished.
    copy(store.playlist, this);
  }

  /**
   * Items are appended, not replaced, so the target must start empty, as the new playlists of both
   * callers do.
   */
  private static void copy(Playlist from, Playlist to)
  {
    to.id = from.id;
    to.name = from.name;
    to.title = from.title;
    to.description = from.description;
    to.subtitle = from.subtitle;
    to.notes = from.notes;
    to.items.addAll(from.items);
  }

  /**
   * The file holds the timestamp, the six fields, the item count and each item's url, title,
   * description and type. state is set from another thread to cancel a read.
   */
  static final class Store
  {
    enum State { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

    /**
     * Volatile so a cancel set on another thread is seen between items.
     */
    volatile State state = State.IDLE;
    /**
     * Set from the file by read, and to the current time by write.
     */
    long timestamp;
    private final Playlist playlist;

    Store()
    {
      this.playlist = new Playlist();
    }

    Store(Playlist playlist)
    {
      this.playlist = playlist;
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }

    /**
     * Throws FileNotFoundException when there is no such file. A file that is cut short or
     * malformed ends in FAILED.
     */
    void read(Context context, String fileName) throws IOException
    {
      this.state = State.READING;
      // A missing file throws from openFileInput, and any IOException other than the two caught
      // below propagates while state is still READING.
      try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName))))
      {
        this.timestamp = in.readLong();
        this.playlist.id = in.readUTF();
        this.playlist.name = in.readUTF();
        this.playlist.title = in.readUTF();
        this.playlist.description = in.readUTF();
        this.playlist.subtitle = in.readUTF();
        this.playlist.notes = in.readUTF();
        int count = in.readInt();
        // A negative count fails the read before any item is added.
        if (count < 0)
        {
          this.state = State.FAILED;
          return;
        }
        for (int i = 0; i < count; i++)
        {
          // Checked before each item; on cancel, the items read so far stay and state remains
          // CANCELLED.
          if (isCancelled())
            return;
          this.playlist.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
        }
        // A cancel after the last item keeps CANCELLED rather than DONE.
        if (!isCancelled())
          this.state = State.DONE;
      }
      catch (EOFException | UTFDataFormatException e)
      {
        this.state = State.FAILED;
      }
    }

    /**
     * Writes the layout that read expects; the caller owns and closes the stream, and state is not
     * changed.
     */
    void write(DataOutputStream out) throws IOException
    {
      this.timestamp = System.currentTimeMillis();
      out.writeLong(this.timestamp);
      // Nulls are written as empty strings, so reading back gives empty strings, not null.
      for (String field : new String[] { this.playlist.id, this.playlist.name, this.playlist.title,
          this.playlist.description, this.playlist.subtitle, this.playlist.notes })
        writeString(out, field);
      out.writeInt(this.playlist.items.size());
      for (AudioItem item : this.playlist.items)
      {
        writeString(out, item.url);
        writeString(out, item.title);
        writeString(out, item.description);
        writeString(out, item.type);
      }
    }

    private static void writeString(DataOutputStream out, String value) throws IOException
    {
      out.writeUTF(value == null ? "" : value);
    }
  }

  /**
   * Builds a playlist from parallel arrays of files, titles, descriptions and track types. cancel
   * may be called from another thread.
   */
  static final class Expander
  {
    enum State { PENDING, RUNNING, DONE, CANCELLED }

    volatile State state = State.PENDING;
    String title, description, subtitle, notes;
    private final Playlist playlist = new Playlist();

    Expander(String id, String name)
    {
      this.playlist.id = id;
      this.playlist.name = name;
    }

    /**
     * files sets the count, and titles, descriptions and trackTypes must each be at least as long
     * or the loop ends with an index exception. A cancel stops it between items, keeping those
     * already added. It returns this so build can follow.
     */
    Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
    {
      this.state = State.RUNNING;
      for (int i = 0; i < files.length && !isCancelled(); i++)
        this.playlist.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
      return this;
    }

    Playlist build()
    {
      // Each call returns a new playlist, so a later expand doesn't change one already built.
      Playlist result = new Playlist();
      copy(this.playlist, result);
      // These four come from the expander's own fields, which stay null unless set.
      result.title = this.title;
      result.description = this.description;
      result.subtitle = this.subtitle;
      result.notes = this.notes;
      // A cancelled expander still returns what it has, but its state stays CANCELLED.
      if (!isCancelled())
        this.state = State.DONE;
      return result;
    }

    void cancel()
    {
      this.state = State.CANCELLED;
    }

    boolean isCancelled()
    {
      return this.state == State.CANCELLED;
    }
  }
}
