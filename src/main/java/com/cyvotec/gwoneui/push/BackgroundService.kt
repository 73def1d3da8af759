package com.cyvotec.gwoneui.push

import android.app.job.JobParameters
import android.app.job.JobService

class BackgroundService : JobService() {

    /**
     * Called each time the job is started or it's time to restart the job.
     *
     * @return true if your service will continue running, false otherwise.
     */
    override fun onStartJob(params: JobParameters): Boolean {
        // Only job id 100 triggers a reschedule. Any other id does no work and finishes at once.
        if(params.jobId==100){
            DoNotDisturbScheduler.rescheduleAll(applicationContext)
        }
        // Returning false marks the job as finished when this method returns, so jobFinished is
        // never called.
        return false
    }

    /**
     * This method is called if the system has determined that you must stop execution of your job
     * even before you've had a chance to call [.jobFinished].
     */
    override fun onStopJob(params: JobParameters): Boolean {
        return false
    }

}
