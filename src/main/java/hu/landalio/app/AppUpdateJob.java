/*
 * Runs AppUpdate.check on a new thread for each job start. If the system stops the job, the thread
 * is interrupted and the job is not rescheduled.
 */
package hu.landalio.app;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class AppUpdateJob extends JobService{
private volatile Thread worker;
@Override public boolean onStartJob(JobParameters params){
worker=new Thread(()->{AppUpdate.check(getApplicationContext());if(!Thread.currentThread().isInterrupted())jobFinished(params,false);},"app-update-job");worker.start();return true;}
@Override public boolean onStopJob(JobParameters params){Thread running=worker;worker=null;
if(running!=null)running.interrupt();return false;}
}
