/*
 * Runs real shell commands through ProcessServices, so the tests need sh and /dev/zero. They check
 * the working folder, the extra environment variables, the choice of captured stream, the error
 * raised on a nonzero exit, timeouts and an empty command.
 */
package com.syravio.streamline.services;

import static org.junit.Assert.*;

import com.syravio.streamline.services.error.StreamLineException;
import java.io.File;
import java.util.*;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProcessServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void runsACommandInItsFolderWithItsEnvironment() throws Exception {
        File dir = tmp.getRoot();
        // pwd -P prints the path with symbolic links resolved, so it is compared with the
        // canonical path of the folder; "err" goes to stderr and does not appear in the result.
        String out = ProcessServices.executeProcess(dir, Collections.singletonMap("CORE_TEST_VAR", "v1"),
                Arrays.asList("sh", "-c", "pwd -P; echo $CORE_TEST_VAR; echo err >&2"));
        assertEquals(dir.getCanonicalPath() + "\nv1\n", out);
        // STREAM_ERROR captures stderr instead, so only "err" is returned.
        assertEquals("err\n", ProcessServices.executeProcess(dir,
                Arrays.asList("sh", "-c", "echo out; echo err >&2"), ProcessServices.STREAM_ERROR));
        // more than a pipe holds on the stream that is not captured
        assertEquals("done\n", ProcessServices.executeProcess("sh", "-c", "head -c 200000 /dev/zero >&2; echo done"));
    }

    @Test
    public void failuresAndTimeouts() throws Exception {
        // A nonzero exit code gives ERROR_BROKEN_EXTERNAL, with stdout followed by stderr in the
        // payload.
        StreamLineException e = assertThrows(StreamLineException.class, () -> ProcessServices.executeProcess("sh", "-c", "echo out; echo bad >&2; exit 3"));
        assertEquals(StreamLineException.ERROR_BROKEN_EXTERNAL, e.getErrorCode());
        assertEquals("out\nbad\n", e.getPayLoad());
        long start = System.currentTimeMillis();
        // 200 is a timeout in milliseconds, so the call fails with -32005 well before the 5-second
        // sleep would end.
        StreamLineException e2 = assertThrows(StreamLineException.class, () -> ProcessServices.executeProcess(200, "sleep", "5"));
        assertEquals(-32005, e2.getErrorCode());
        assertTrue(e2.getMessage().startsWith("Process did not finish in time"));
        assertTrue(System.currentTimeMillis() - start < 3000);
        // An empty command fails with -32602 before anything is started.
        StreamLineException e3 = assertThrows(StreamLineException.class, () -> ProcessServices.executeProcess(new String[0]));
        assertEquals(-32602, e3.getErrorCode());
    }
}
