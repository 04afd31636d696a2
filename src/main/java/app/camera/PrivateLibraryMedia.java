/*
 * Describes one media item to be placed in the private library: its main file, an optional paired
 * file and the MIME type to use. fromRecord builds it from a library record after checking the
 * files exist and are non-empty, deriving the type from the file extension; the second constructor
 * builds an item with a paired file from an ordered-stills commit. Failures throw IOException with
 * a message naming what is missing or unsupported.
 */
package app.camera;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public final class PrivateLibraryMedia {
   public final File primaryFile;
   /**
    * pairedFile is null for single photos and videos and set for Live Photos and ordered-stills
    * commits.
    */
   public final File pairedFile;
   public final String mimeType;

   public PrivateLibraryMedia(File primaryFile, File pairedFile, String mimeType) {
      this.primaryFile = primaryFile;
      this.pairedFile = pairedFile;
      this.mimeType = mimeType;
   }

   public static PrivateLibraryMedia fromRecord(MediaItem4 record) throws IOException {
      if (record == null) {
         throw new IOException("Private library record is missing");
      } else {
         // The media type string picks the branch: "photo", "video" or "livePhoto"; anything else
         // throws.
         String mediaType = record.mediaType;
         boolean isPhoto = "photo".equals(mediaType);
         String extension = "";
         File imageFile = record.imageFile;
         if (isPhoto) {
            requireFile(imageFile, "rendered photo");
            String name = imageFile.getName();
            // The extension is the text after the last occurrence of that character, lower-cased
            // with Locale.US; a name without it leaves the extension empty, which then fails the
            // type checks.
            int dot = name.lastIndexOf(46);
            if (dot >= 0) {
               extension = name.substring(dot + 1).toLowerCase(Locale.US);
            }

            String type;
            // jpg and jpeg map to image/jpeg, png to image/png and webp to image/webp; for example
            // "shot.JPEG" gives extension "jpeg" and type image/jpeg.
            if (!"jpg".equals(extension) && !"jpeg".equals(extension)) {
               if ("png".equals(extension)) {
                  type = "image/png";
               } else {
                  if (!"webp".equals(extension)) {
                     throw new IOException("Unsupported private library image type");
                  }

                  type = "image/webp";
               }
            } else {
               type = "image/jpeg";
            }

            return new PrivateLibraryMedia(imageFile, (File)null, type);
         } else {
            boolean isVideo = "video".equals(mediaType);
            File videoFile = record.videoFile;
            if (isVideo) {
               requireFile(videoFile, "video");
               String name = videoFile.getName();
               int dot = name.lastIndexOf(46);
               if (dot >= 0) {
                  extension = name.substring(dot + 1).toLowerCase(Locale.US);
               }

               String type;
               // mp4 maps to video/mp4 and mov to video/quicktime, so "clip.MOV" yields
               // video/quicktime; other extensions throw.
               if ("mp4".equals(extension)) {
                  type = "video/mp4";
               } else {
                  if (!"mov".equals(extension)) {
                     throw new IOException("Unsupported private library video type");
                  }

                  type = "video/quicktime";
               }

               return new PrivateLibraryMedia(videoFile, (File)null, type);
            } else if (!"livePhoto".equals(mediaType)) {
               throw new IOException("Unsupported private library media type");
            } else {
               requireFile(imageFile, "Live Photo image");
               requireFile(videoFile, "Live Photo paired video");
               return new PrivateLibraryMedia(imageFile, videoFile, "*/*");
            }
         }
      }
   }

   public static void requireFile(File file, String label) throws IOException {
      // A file passes only if it is non-null, is a regular file and has a length above zero.
      if (file == null || !file.isFile() || file.length() <= 0L) {
         throw new IOException(Messages.ShapeFactory.concat("Private library ", label, " is unavailable"));
      }
   }

   /**
    * Builds a paired item from an ordered-stills commit, taking the type, primary file and paired
    * file from the commit's fields.
    */
   public PrivateLibraryMedia(FilterPresetSelector commit) throws IOException {
      String type = (String)commit.smoothed;
      // All three must be present and both files must be regular files, or the constructor throws;
      // unlike requireFile, empty files are not rejected here.
      if (type != null) {
         File primary = (File)commit.presets;
         if (primary != null && primary.isFile()) {
            File paired = (File)commit.profiles;
            if (paired != null && paired.isFile()) {
               this.mimeType = type;
               this.primaryFile = primary;
               this.pairedFile = paired;
               return;
            }
         }
      }

      throw new IOException("Ordered-stills private-library commit is incomplete");
   }
}
