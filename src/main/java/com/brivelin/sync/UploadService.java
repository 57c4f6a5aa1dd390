/*
 * Base for upload sync services that refuses to work while the photo limit is reached or gallery
 * sync is paused, and otherwise defers to the parent's check.
 */
package com.brivelin.sync;

import com.brivelin.base.BriveLinCentral;

abstract class UploadService extends DataIntensiveSyncService
{
    public UploadService(String name)
    {
        super(name);
    }

    @Override
    protected boolean isAllowedToWork()
    {
        return !BriveLinCentral.getInstance().isPhotoLimitReached() && BriveLinCentral.isGallerySync()
                ? super.isAllowedToWork()
                : false;
    }
}
