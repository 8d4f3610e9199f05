package com.melsatra.clientj.camera.control;

/**
 * Which way audio flows; sent to the camera by ordinal. CAMERA_TO_CLIENT is where a media
 * connection starts. In CLIENT_TO_CAMERA the camera stops sending its audio and plays the audio
 * frames the client writes; DUPLEX does both.
 */
public enum NVCameraAudioDirection {
    CAMERA_TO_CLIENT, CLIENT_TO_CAMERA, DUPLEX
}
