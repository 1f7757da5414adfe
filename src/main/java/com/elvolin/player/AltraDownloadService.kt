/*
 * Media3 background download service: it takes the shared manager from OfflineDownloads, schedules
 * resumption through the platform job scheduler, and shows a progress notification for active
 * downloads.
 */
package com.elvolin.player

import android.app.Notification
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadNotificationHelper
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler

/**
 * Foreground notification id 2001 with channel altra-downloads. The last argument, 0, gives the
 * channel no description resource.
 */
class AltraDownloadService : DownloadService(
    2001,
    DownloadService.DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    "altra-downloads",
    R.string.download_channel_name,
    0
) {
    override fun getDownloadManager(): DownloadManager =
        OfflineDownloads.get(this).manager

    /**
     * Job id 2002 identifies the scheduled job that restarts downloads once requirements are met.
     */
    override fun getScheduler(): Scheduler = PlatformScheduler(this, 2002)

    /**
     * The channel id must match the constructor's, otherwise notifications target another channel.
     */
    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int
    ): Notification = DownloadNotificationHelper(
        this,
        "altra-downloads"
    ).buildProgressNotification(
        this,
        R.drawable.ic_movie,
        null,
        "ALtra offline downloads",
        downloads,
        notMetRequirements
    )
}
