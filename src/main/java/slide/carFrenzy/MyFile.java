/*
 * Pairs a file name with its last-modified time, which may be null.
 */
package slide.carFrenzy;

class MyFile {
    String FileName;
    Long LastModified;
    MyFile(String fileName_, Long lastModified_) {
        FileName = fileName_;
        LastModified = lastModified_;
    }
}
