/*
 * An immutable holder for one SOS request's message, coordinates, address and optional attachment,
 * with the attachment's name and media type derived from the file.
 */
package in.solvora.io.models;

import java.io.File;
import java.net.URLConnection;

import okhttp3.MediaType;

/**
 * An SOS: the message, where it was sent from, and an optional file sent along with it.
 */
public class HelpMessage {
    private final String message;
    /**
     * The array is stored as passed, not copied.
     */
    private final double[] location;
    private final String address;
    private final File file;

    /**
     * @param location lat, lng
     * @param file     the attachment, or null for none
     */
    public HelpMessage(String message, double[] location, String address, File file) {
        this.message = message;
        this.location = location;
        this.address = address;
        this.file = file;
    }

    public String getMessage() {
        return message;
    }

    public double[] getLocation() {
        return location;
    }

    public String getAddress() {
        return address;
    }

    public File getFile() {
        return file;
    }

    public String getFileName() {
        // Null when there is no attachment.
        return file != null ? file.getName() : null;
    }

    /**
     * The attachment's type, guessed from its name; application/octet-stream when unknown.
     */
    public MediaType getMediaType() {
        // The type is guessed from the file name's extension; a name that the JDK's file-name map
        // does not know falls back to application/octet-stream.
        String type = URLConnection.guessContentTypeFromName(getFileName());
        return MediaType.parse(type != null ? type : "application/octet-stream");
    }
}
