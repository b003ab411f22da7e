/*
 * Runs an external command and returns the text of one of its output streams. Every overload ends
 * in the five-argument List version, filling in DEFAULT_TIMEOUT, no extra environment, no working
 * directory and STREAM_DEFAULT. The command starts on a ThreadServices pool thread that reads the
 * chosen stream while a second thread drains the other. The caller waits on a latch up to the
 * timeout, then inspects the exit code. A timeout, a failed start, an execution error or a
 * non-zero exit all come back as StreamLineException with ERROR_BROKEN_EXTERNAL.
 */
package com.syravio.streamline.services;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ProcessServices {

    /**
     * Timeout in milliseconds for overloads without one. It is mutable and affects later calls.
     */
    public static long DEFAULT_TIMEOUT=3000L;
    public static final int STREAM_NORMAL=1;
    public static final int STREAM_ERROR=2;
    /**
     * Which stream is returned when no stream argument is given. It is mutable.
     */
    public static int STREAM_DEFAULT=STREAM_NORMAL;

    public static String executeProcess(String... statement) throws StreamLineException {
        return executeProcess(null,DEFAULT_TIMEOUT,null,statement);
    }
    public static String executeProcess(long timeout,String... statement) throws StreamLineException {
        return executeProcess(null,timeout,null,statement);
    }

    public static String executeProcess(File workingDirectory,String... statement) throws StreamLineException {
        return executeProcess(workingDirectory,DEFAULT_TIMEOUT,null,statement);
    }

    public static String executeProcess(File workingDirectory,long timeout,String... statement) throws StreamLineException {
        return executeProcess(workingDirectory,timeout,null,statement);
    }
    public static String executeProcess(File workingDirectory,long timeout, Map<String,String> environment,String... statement) throws StreamLineException {
        // The varargs form is wrapped into a list and goes through the same path.
        return executeProcess(workingDirectory,timeout,environment,new InnerList<String>(statement));
    }

    public static String executeProcess(List<String> statement) throws StreamLineException {
        return executeProcess(null,DEFAULT_TIMEOUT,null,statement);
    }
    public static String executeProcess(long timeout,List<String> statement) throws StreamLineException {
        return executeProcess(null,timeout,null,statement);
    }

    public static String executeProcess(File workingDirectory,List<String> statement) throws StreamLineException {
        return executeProcess(workingDirectory,DEFAULT_TIMEOUT,null,statement);
    }
    public static String executeProcess(File workingDirectory,List<String> statement,int stream) throws StreamLineException {
        return executeProcess(workingDirectory, DEFAULT_TIMEOUT,null,statement,stream);
    }

    public static String executeProcess(File workingDirectory,long timeout,List<String> statement) throws StreamLineException {
        return executeProcess(workingDirectory,timeout,null,statement);
    }
    public static String executeProcess(File workingDirectory,long timeout,List<String> statement,int stream) throws StreamLineException {
        return executeProcess(workingDirectory,timeout,null,statement,stream);
    }

    public static String executeProcess(File workingDirectory, Map<String,String> environment,List<String> statement) throws StreamLineException {
        return executeProcess(workingDirectory,DEFAULT_TIMEOUT,environment,statement);
    }
    public static String executeProcess(File workingDirectory, Map<String,String> environment,List<String> statement,int stream) throws StreamLineException {
        return executeProcess(workingDirectory,DEFAULT_TIMEOUT,environment,statement,stream);
    }

    public static String executeProcess(File workingDirectory,long timeout,Map<String,String> environment,List<String> statement) throws StreamLineException {
        return executeProcess(workingDirectory, timeout, environment, statement, STREAM_DEFAULT);
    }

    public static String executeProcess(File workingDirectory,long timeout,Map<String,String> environment,List<String> statement,final int stream) throws StreamLineException {
        if(statement==null||statement.size()==0)
            throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS,"Parameter of statement array has not defined properly!");

        try{
            // Counted down once by the worker when it finishes, or by the caller when it gives up,
            // so a count of zero seen by the worker means the caller has already returned.
            final CountDownLatch latch=new CountDownLatch(1);
            ProcessBuilder pb=new ProcessBuilder();
            // Single-element arrays let the anonymous worker hand the process and any start
            // failure back to the calling thread.
            final Process[] p=new Process[1];
            final StringBuilder sb=new StringBuilder();
            final StringBuilder rest=new StringBuilder();
            final IOException[] failure=new IOException[1];

            pb.command(statement);

            if(environment!=null){
                // Entries are added on top of the inherited environment, replacing variables with
                // the same name.
                pb.environment().putAll(environment);
            }

            if(workingDirectory!=null){
                pb.directory(workingDirectory);
            }

            // Runs on the shared pool, so the first call here also creates that pool.
            ThreadServices.getStpe().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        synchronized (p) {
                            // Start and the timeout check share the lock on p with the caller's
                            // timeout branch. Either the caller sees the process and destroys it,
                            // or the worker sees the latch already at zero and destroys it.
                            p[0] = pb.start();
                            // The call has already timed out.
                            if(latch.getCount()==0) p[0].destroy();
                        }
                        // The other stream is read alongside, so a child that fills its pipe does not
                        // block.
                        Thread drain=new Thread(() -> rest.append(IOServices.getSafeStreamAsString(stream==STREAM_ERROR?p[0].getInputStream():p[0].getErrorStream())));
                        drain.start();
                        // Blocks until the selected stream ends, which normally happens when the
                        // process exits.
                        sb.append(IOServices.getSafeStreamAsString(stream==STREAM_ERROR?p[0].getErrorStream():p[0].getInputStream()));
                        // Waiting here makes exitValue valid once the latch opens. Joining the
                        // drain thread makes rest complete before it is used.
                        p[0].waitFor();
                        drain.join();
                    }catch (InterruptedException e){

                    } catch (IOException e) {
                        failure[0]=e;
                    }

                    // Placed after the catches so the latch is released even when start fails. In
                    // that case p[0] stays null and the call reports the start error.
                    latch.countDown();
                }
            });
           // Enters the failure branch when the wait runs out or when no process was started. For
           // example, a timeout of 3000 ms and a command that runs for 5 s make await return
           // false, and the process is destroyed.
           if(!latch.await(timeout, TimeUnit.MILLISECONDS)||p[0]==null) {
               // Counted down under the lock, so a process started after this is destroyed too.
               synchronized (p) {
                   latch.countDown();
                   if(p[0]!=null) p[0].destroy();
               }
               // A start failure is rethrown as the IOException. The generic catch below wraps it
               // as "Execution of the command failed."
               if(failure[0]!=null) throw failure[0];
               throw new StreamLineException(StreamLineException.ERROR_BROKEN_EXTERNAL, "Process did not finish in time: " + statement,sb.toString());
           }

            if(p[0].exitValue()!=0)
                throw new StreamLineException(StreamLineException.ERROR_BROKEN_EXTERNAL,"Process did not finished properly: "+statement,sb.toString()+(stream==STREAM_ERROR?"":rest.toString()));

            return sb.toString();

        } catch (StreamLineException e) {
            // Rethrown unchanged so the generic catch does not wrap it a second time.
            throw e;
        } catch (Exception e){
            e.printStackTrace();
            throw new StreamLineException(StreamLineException.ERROR_BROKEN_EXTERNAL,"Execution of the command failed.",e);
        }
    }
}
