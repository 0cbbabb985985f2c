/*
 * Stand-in for the system's print spooler, a device part Robolectric lacks (its PrintManager has
 * no print service and drops the job): a shadow that keeps each job handed to print, so the page
 * stand-in can run it as the spooler would, laying out and writing the document to a file.
 */
package cn.seldevex.geometry.workbench.stubs;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class PrintStandIn {
    public static final List<Job> JOBS = new ArrayList<>();

    public static final class Job {
        public final String name;
        public final PrintDocumentAdapter adapter;
        public final PrintAttributes attributes;

        Job(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
            this.name = name;
            this.adapter = adapter;
            this.attributes = attributes;
        }
    }

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        synchronized (JOBS) {
            JOBS.add(new Job(name, adapter, attributes));
        }
        return null;
    }
}
