/*
 * Static helpers for files and streams: they walk and delete directory trees, copy a file into a
 * stream, read streams into strings, write strings or bytes to files, turn objects into bytes with
 * Java serialization, gzip strings and serialized objects, and list or extract zip archives. The
 * methods share no state. The only common value is READ_BUFFER, which every chunked read loop here
 * uses as its chunk size, so no call order is needed. Errors come out in three ways: as
 * IOException, wrapped in StreamLineException, or swallowed, depending on the method.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.CheckedInputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class IOServices {

    /**
     * Chunk size, in bytes or chars, for every read loop in this class.
     */
    public static final int READ_BUFFER = 8196;

    /**
     * Bu metot recursive olarak alt dizinler bulunmaktadır
     *
     * @param f Main path
     * @param list Collection to take files
     * @param filter Filtering parameters
     */
    public static void collectFiles(File f, List<File> list, final FileFilter filter) {
        // A path that does not exist adds nothing. A directory's children are visited before the
        // filter is applied to the directory itself, so accepted directories are added after their
        // contents.
        if(f.exists()){
            if(f.isDirectory()){
                for (File file : f.listFiles()) {
                    collectFiles(file, list, filter);
                }
            }

            if(filter.accept(f))
                list.add(f);
        }
    }

    public static InputStream getInputStream(String path) throws FileNotFoundException{
        return new FileInputStream(path);
    }

    public static void copyFileTo(OutputStream out, File f) throws IOException{
        //copies file to output

        if(out==null) throw new IOException("Ouput channel does not exist.");

        // Only existence is checked here. A directory path gets past this check and fails when it
        // is opened below.
        if(!f.exists()){
            //there is a error
            throw new IOException("File cannot be found:"+f);
        }

        //File checks were finished

        byte[] buffer=new byte[READ_BUFFER];
        int count;

        // Only the file stream is closed by try-with-resources. The caller's output stream stays
        // open and is not flushed here.
        try(BufferedInputStream buf=new BufferedInputStream(new FileInputStream(f))){
            // Each chunk holds up to READ_BUFFER bytes, and only count bytes are written because
            // the last read is usually partial.
            while((count=buf.read(buffer,0,READ_BUFFER))!=-1){
                out.write(buffer,0,count);
            }
        }
    }

    /**
     * Decodes with the platform default charset. An IOException ends the loop quietly, so the
     * result holds whatever text was read before the failure, possibly an empty string.
     */
    public static String getSafeStreamAsString(InputStream in){
        char[] buffer=new char[READ_BUFFER];
        StringBuilder sb=new StringBuilder();
        int count;
        try {
            InputStreamReader reader=new InputStreamReader(in);
            while((count=reader.read(buffer,0,READ_BUFFER))!=-1){
                sb.append(buffer,0,count);
            }
        } catch (IOException ignored) {
        }
        return sb.toString();
    }

    /**
     * Same loop as the safe variant, but read errors propagate to the caller.
     */
    public static String getStreamAsString(InputStream in) throws IOException{
        char[] buffer=new char[READ_BUFFER];
        StringBuilder sb=new StringBuilder();
        InputStreamReader reader=new InputStreamReader(in);
        int count;
        while((count=reader.read(buffer,0,READ_BUFFER))!=-1){
            sb.append(buffer,0,count);
        }

        return sb.toString();
    }

    /**
     * An unknown charSet name fails at reader construction with UnsupportedEncodingException,
     * which is an IOException.
     */
    public static String getStreamAsString(InputStream in,String charSet) throws IOException{
        char[] buffer=new char[READ_BUFFER];
        StringBuilder sb=new StringBuilder();
        InputStreamReader reader=new InputStreamReader(in,charSet);
        int count;
        while((count=reader.read(buffer,0,READ_BUFFER))!=-1){
            sb.append(buffer,0,count);
        }

        return sb.toString();
    }

    public static void writeToFile(String data,String filePath) throws IOException{
        File f = new File(filePath);
        // Missing parent directories of the absolute path are created first, so a relative name
        // such as "out/a.txt" works even when "out" does not exist. An existing file is
        // overwritten.
        f.getAbsoluteFile().getParentFile().mkdirs();
        try(BufferedOutputStream bout=new BufferedOutputStream(new FileOutputStream(f))){
            // The string is encoded with the platform default charset.
            bout.write(data.getBytes());
        }
    }

    public static void writeToFile(byte[] data,String filePath) throws IOException{
        // Unlike the String overload, this one creates no parent directories, so a missing parent
        // directory fails with FileNotFoundException.
        try(BufferedOutputStream bout=new BufferedOutputStream(new FileOutputStream(filePath))){
            bout.write(data);
        }
    }

    public static boolean delete(File f){
        // Returns false for a missing path without touching anything.
        if(!f.exists()) return false;

        // Children are removed depth-first because File.delete fails on a non-empty directory. The
        // result of each child's deletion is ignored, and only the top-level result is returned.
        if(f.isDirectory()){
            for (File c : f.listFiles()) {
                delete(c);
            }
        }

        return f.delete();
    }

    public static byte[] serialize(Serializable s) throws IOException {
        // A byte array is returned as is instead of being wrapped in a serialization stream.
        if(s.getClass().equals(byte[].class))
            return (byte[])s;

        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        ObjectOutputStream out=new ObjectOutputStream(bout);

        out.writeObject(s);
        // Closing flushes the object stream's buffered data into bout before the bytes are read.
        out.close();

        return bout.toByteArray();

    }

    public static <T extends Serializable> T deSerialize(byte[] b) throws IOException, ClassNotFoundException {
        ByteArrayInputStream bin=new ByteArrayInputStream(b);
        ObjectInputStream in=new ObjectInputStream(bin);

        // Unchecked cast: a type mismatch only shows up as a ClassCastException where the caller
        // assigns the result.
        T t=(T)in.readObject();
        in.close();

        return t;
    }

    public static byte[] gzipCompress(String s) throws StreamLineException {
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        GZIPOutputStream gout;
        try {
            gout=new GZIPOutputStream(bout);
            // Encodes as UTF-8, which gzipDecompress uses to decode, so the two round-trip any
            // string.
            gout.write(s.getBytes(Charset.forName("UTF-8")));
            // close writes the gzip trailer. Reading bout before this would give an incomplete
            // gzip stream.
            gout.close();
            return bout.toByteArray();
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage(),e);
        }
    }

    public static String gzipDecompress(byte[] a) throws StreamLineException{
        ByteArrayInputStream bin=new ByteArrayInputStream(a);
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        GZIPInputStream gin;
        int count;
        byte[] data=new byte[READ_BUFFER];

        try {
            gin=new GZIPInputStream(bin);
            while((count=gin.read(data,0,READ_BUFFER))!=-1){
                bout.write(data,0,count);
            }
            gin.close();
            bout.close();
            // Any failure, including input that is not gzip, is wrapped in StreamLineException
            // with the original message and cause.
            return new String(bout.toByteArray(),Charset.forName("UTF-8"));

        } catch (Exception e) {
            throw new StreamLineException(e.getMessage(),e);
        }
    }

    public static <T extends Serializable> byte[] compress(T t) throws StreamLineException{
        ByteArrayOutputStream bout=new ByteArrayOutputStream();
        ObjectOutputStream oout=null;
        try {
            // Serialization output passes through gzip, so decompress must be used to read it back
            // rather than deSerialize.
            oout=new ObjectOutputStream(new GZIPOutputStream(bout));
            oout.writeObject(t);
            // Closing before toByteArray finishes the gzip data. The finally block closes the
            // stream again on every path.
            oout.close();
            return bout.toByteArray();

        } catch (Exception e) {
            throw new StreamLineException(e.getMessage(),e);
        }finally{
            if(oout!=null) {
                try {
                    oout.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static <T extends Serializable> T decompress(byte[] a) throws StreamLineException{
        ByteArrayInputStream bin=new ByteArrayInputStream(a);
        ObjectInputStream oin=null;
        try {
            // The reverse of compress: the bytes are gunzipped, then read as one serialized
            // object. The cast to T is unchecked.
            oin=new ObjectInputStream(new GZIPInputStream(bin));
            return (T)oin.readObject();
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage(),e);
        }finally{
            if(oin!=null) {
                try {
                    oin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static List<String> getZipEntities(File zipFile) throws IOException {
        FileInputStream fis = new FileInputStream(zipFile);
        CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(checksum));

        List<String> entities=new InnerList<String>();
        ZipEntry entity;
        try{
            // Collects names in archive order, directory entries included. No entry data is read.
            while((entity=zis.getNextEntry())!=null){
                entities.add(entity.getName());
            }
        }finally{
            zis.close();
        }
        return entities;
    }

    public static void unzip(File zipFile,File targetFolder) throws IOException {
        BufferedOutputStream dest = null;
        FileInputStream fis = new FileInputStream(zipFile);
        CheckedInputStream checksum = new CheckedInputStream(fis, new Adler32());
        ZipInputStream zis = new ZipInputStream(new BufferedInputStream(checksum));
        ZipEntry entry;
        File targetFile;
        int count;

        try {
            while((entry = zis.getNextEntry()) != null) {
                byte data[] = new byte[READ_BUFFER];
                // Strips everything up to and including the first "/" from a file entry's name.
                // The result is used only for the hidden-name test. For example, "docs/readme.txt"
                // becomes "readme.txt", "pkg/_meta/x" becomes "_meta/x" and is skipped, and
                // "a.txt" (indexOf -1, plus 1 gives 0) stays "a.txt".
                String realName=entry.isDirectory()?entry.getName():entry.getName().substring(entry.getName().indexOf("/")+1);

                // Directory entries and entries that report a size of 0 are skipped. A file of unknown
                // size (-1) still passes.
                if(!entry.isDirectory()&&entry.getSize()!=0&&!(realName.startsWith(".")||realName.startsWith("_"))){
                    // The target keeps the full entry name, first segment included:
                    // "docs/readme.txt" goes to targetFolder/docs/readme.txt.
                    targetFile=new File(targetFolder+File.separator+entry.getName());

                    // skip entries that would end up outside the target folder
                    if(!targetFile.getCanonicalPath().startsWith(targetFolder.getCanonicalPath()+File.separator))
                        continue;

                    // Parent folders are created here because directory entries are skipped above.
                    targetFile.getParentFile().mkdirs();

                    // write the files to the disk
                    FileOutputStream fos = new FileOutputStream(targetFile);
                    dest = new BufferedOutputStream(fos, READ_BUFFER);
                    try {
                        // ZipInputStream.read returns -1 at the end of the current entry, not of
                        // the archive, so this loop copies exactly one entry.
                        while ((count = zis.read(data, 0, READ_BUFFER))
                               != -1) {
                            dest.write(data, 0, count);
                        }
                    } finally {
                        dest.close();
                    }
                }
            }
        } finally {
            zis.close();
        }
    }
}
