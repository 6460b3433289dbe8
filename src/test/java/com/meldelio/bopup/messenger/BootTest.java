/*
 * Robolectric tests of start at boot. The setting is written to the default preferences, and
 * BootReceiver is called directly with a boot intent. With the setting on, the test reads the
 * pending job and runs BootService's work by hand. It then starts the ClientService that work
 * asked for, and confirms from a second account that the saved account is Online on the server.
 * With the setting off, no job is pending.
 */
package com.meldelio.bopup.messenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.meldelio.bopup.ServerClient;
import com.meldelio.bopup.types.AuthenticationMode;
import com.meldelio.bopup.types.ClientType;
import com.meldelio.bopup.types.PresenceStatus;
import com.meldelio.bopup.types.StatusStruct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The scheduler is read to see what BootService.enqueue scheduled.
     */
    final JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);

    void boot(boolean startAtBoot) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("general_startup_checkbox", startAtBoot).commit();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    // With the setting on, boot enqueues BootService, whose work starts ClientService,
    // which connects with the saved credentials
    @Test
    public void bootWithSettingOnConnectsSavedAccount() {
        StartTest.saveLogin("alice", "alice123");
        boot(true);
        // A missing job leaves job null, so the next line fails.
        JobInfo job = jobs.getPendingJob(1000);
        assertEquals(BootService.class.getName(), job.getService().getClassName());

        // The system runs the job, then the service that it started
        BootService bootService = Robolectric.buildService(BootService.class).create().get();
        bootService.onHandleWork(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        // The autorun extra marks a start that came from boot.
        assertTrue(started.getBooleanExtra("autorun", false));
        ClientService service = Robolectric.buildService(ClientService.class, started).create().startCommand(0, 1).get();
        assertTrue(service.sessionOpen);

        ServerClient bob = new ServerClient(app);
        bob.Initialize("localhost", (short) 0, ClientType.Full, "1.0");
        assertEquals(0, bob.OpenSession(AuthenticationMode.Password, "bob", "bob123", null));
        // The status struct is filled in place for the named account.
        StatusStruct status = new StatusStruct(null, "alice", null);
        bob.GetAccountStatus(status);
        assertEquals(PresenceStatus.Online, status.status);
    }

    @Test
    public void bootWithSettingOffEnqueuesNothing() {
        boot(false);
        assertTrue(jobs.getAllPendingJobs().isEmpty());
    }
}
