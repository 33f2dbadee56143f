package com.ralnotor.troposphere.interfaces;

/** Gets the result of a permission request made with a request code. */
public interface PermissionHandler {
    /**
     * permissions and grantResults are parallel arrays, with one result for each permission.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
