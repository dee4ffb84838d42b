/*
 * Drives the rear camera's flash LED as a torch along one of two paths, picked by marshmallowMode
 * and the API level. On M and later, with that mode set, the inner MarshmallowTorch switches
 * CameraManager's torch mode. Otherwise the legacy Camera API switches the LED by applying
 * prebuilt on or off parameters and starting the preview. startFlashlight has to run before turnOn
 * or turnOff, and stopFlashlight ends a session. On the legacy path, parameter reading and each
 * LED change run on background threads, and the cameraReady, busy and appliedState flags
 * coordinate those threads with the caller.
 */
package com.torreza.camera.torch

import android.annotation.TargetApi
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraManager
import android.os.Build
import android.util.Log
import java.io.IOException

class CameraFlashlight(private val context: Context, private var marshmallowMode: Boolean) {

    private var tag = javaClass.simpleName
    private var camera: Camera? = null
    private var texture: SurfaceTexture? = null
    var started = false
        private set
    /**
     * True only inside stopFlashlight's release sequence; while it is set, startFlashlight does
     * nothing and a second stop returns early.
     */
    private var releasing = false
    /**
     * ledOn is the requested state and appliedState is the state the last worker applied;
     * applyLedState starts work only when the two differ.
     */
    private var ledOn = false
    private var torch: MarshmallowTorch? = null
    var appliedState = false
    private var cameraReady = false
    /**
     * The worker and reader threads are kept so stopFlashlight can join them before releasing the
     * camera.
     */
    private var worker: Thread? = null
    private var reader: Thread? = null
    /**
     * Set while a worker thread applies a state; a request that arrives then is dropped, not
     * queued.
     */
    var busy = false

    fun isModeSupported(value: String, flashModes: List<String>?): Boolean {
        // A null list, where the camera reports no flash modes, counts as unsupported.
        return flashModes != null && flashModes.indexOf(value) >= 0
    }

    fun startFlashlight() {
        Log.i(tag, "start()")
        // In torch mode no Camera is opened and started is set at once.
        if (marshmallowMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            torch = MarshmallowTorch(context)
            started = true
        } else if (!releasing) {
            camera = openCamera()
            if (isCameraAvailable()) {

                // Builds two parameter sets from the camera. The on set prefers torch mode, then
                // flash-on, and keeps whatever mode the camera reported if neither is listed.
                // cameraReady is set only when reading succeeds, and until then workers change
                // nothing.
                val t = Thread {
                    try {
                        paramsOff = camera!!.parameters
                        paramsOff.flashMode = Camera.Parameters.FLASH_MODE_OFF
                        paramsOn = camera!!.parameters
                        val list = paramsOn.supportedFlashModes
                        if (isModeSupported(Camera.Parameters.FLASH_MODE_TORCH, list)) {
                            paramsOn.flashMode = Camera.Parameters.FLASH_MODE_TORCH
                        } else if (isModeSupported(Camera.Parameters.FLASH_MODE_ON, list)) {
                            paramsOn.flashMode = Camera.Parameters.FLASH_MODE_ON
                        }
                        cameraReady = true
                    } catch (ex: Exception) {
                        Log.e(tag, "Can't read camera parameters")
                    }
                }

                t.start()
                reader = t
                // This sets the requested state to off. It starts a worker only if appliedState
                // still reads on, and that worker does nothing unless the reader has already set
                // cameraReady.
                turnOff()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // A preview needs an output surface; this off-screen texture gives
                    // startPreview one without a visible view.
                    texture = SurfaceTexture(0)
                    try {
                        camera!!.setPreviewTexture(texture)
                    } catch (e: IOException) {
                        Log.e(tag, "Can't set led texture")
                    }
                }
            }

            // started becomes true only if a camera was opened; otherwise later calls log a
            // warning and return.
            if (isCameraAvailable()) {
                started = true
            } else {
                Log.e(tag, "Flashlight not started")
            }

        }
    }

    fun stopFlashlight() {
        Log.i(tag, "stop()")
        if (started) {
            // In torch mode stopping only turns the torch off; the torch object is kept.
            if (marshmallowMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                turnOff()
                started = false
            } else {
                if (!isCameraAvailable()) {
                    Log.w(tag, "stop() called when camera not available")
                    // Returning here leaves started true.
                    return
                }
                if (ledOn) {
                    turnOff()
                }
                if (releasing) {
                    return
                }
                releasing = true
                // Waiting for the worker and the parameter reader keeps them from touching the
                // camera after release.
                worker?.join()
                reader?.join()
                // The camera is released only after both threads have finished.
                camera!!.release()
                camera = null
                // The next start reads the new camera's parameters before the LED is applied.
                cameraReady = false
                texture?.release()
                texture = null
                releasing = false
                started = false
            }
        }
    }

    fun turnOn() {
        if (marshmallowMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            torch?.setTorch(true)
        } else {
            if (!isCameraAvailable()) {
                Log.w(tag, "toOn() called when camera not available")
                return
            }
            ledOn = true
            applyLedState()
        }
    }

    fun turnOff() {
        if (marshmallowMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // turnOff needs startFlashlight to have created the torch first, while turnOn does
            // nothing without one.
            torch!!.setTorch(false)
        } else {
            if (!isCameraAvailable()) {
                Log.w(tag, "turnOff() called when camera not available")
                return
            }
            ledOn = false
            applyLedState()
        }
    }

    lateinit var paramsOff: Camera.Parameters
    lateinit var paramsOn: Camera.Parameters

    fun applyLedState() {
        if (busy) {
            Log.w(tag, "Skipped because is busy now to turn $ledOn")
        } else if (appliedState == ledOn) {
            Log.w(tag, "Skipped because is same state")
        } else {
            busy = true
            // The requested state is captured now, so a later change to ledOn does not alter what
            // this worker applies.
            val turnOn = ledOn
            worker = Thread {
                Log.i(tag, "Led turning $turnOn")
                if (turnOn) {
                    if (cameraReady) {
                        try {
                            // Setting the parameters and starting the preview applies the flash
                            // mode. appliedState changes only on success, so after a failure the
                            // states still differ and the next applyLedState call tries again.
                            camera!!.parameters = paramsOn
                            Log.i(tag, "pre prendido")
                            camera!!.startPreview()
                            Log.i(tag, "prendido")
                            appliedState = true
                        } catch (ex: Exception) {
                            Log.e(tag, "Can't turn the led on")
                        }

                    }
                } else {
                    if (cameraReady) {
                        try {
                            camera!!.parameters = paramsOff
                            Log.i(tag, "pre apagado")
                            camera!!.startPreview()
                            Log.i(tag, "apagado")
                            appliedState = false
                        } catch (ex: Exception) {
                            Log.e(tag, "Can't turn the led off")
                        }

                    }
                }
                // busy is cleared even when nothing was applied. Example: turnOn while the reader
                // is still running finds cameraReady false and leaves appliedState false, so a
                // later turnOn tries again.
                busy = false
            }
            worker?.start()
        }
    }

    fun isCameraAvailable() = camera != null

    fun openCamera(): Camera? {
        var cam: Camera? = null
        val cameraId: Int = getCameraId()
        // getCameraId returns -1 when no back-facing camera exists.
        if (cameraId < 0) {
            Log.w(tag, "Wrong camera id $cameraId")
            return null
        }
        try {
            // Camera.open throws if the camera is in use or cannot be opened, and null is returned
            // then.
            cam = Camera.open(cameraId)
        } catch (e: Exception ) {
            Log.e(tag, "Exception in takePhoto when open camera $cameraId")
        }
        return cam
    }

    private fun getCameraId() : Int {
        val info = Camera.CameraInfo()
        var cameraId = -1
        val numberOfCameras = Camera.getNumberOfCameras()
        for (i in 0 until numberOfCameras) {
            Camera.getCameraInfo(i, info)
            // The first back-facing camera is chosen.
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                cameraId = i
                break
            }
        }
        return cameraId
    }

    inner class MarshmallowTorch @TargetApi(Build.VERSION_CODES.M) constructor(private val context: Context) {

        private val cameraManager: CameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        private var cameraId: String? = null

        init {
            try {
                // The first camera id is used, with no check that it has a flash; if it cannot be
                // read, cameraId stays null and setTorch does nothing.
                cameraId = cameraManager.cameraIdList.firstOrNull()
            } catch (e: CameraAccessException) {
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun setTorch(on: Boolean) {
            try {
                // With no camera id the elvis return leaves before any torch call.
                cameraManager.setTorchMode(cameraId ?: return, on)
            } catch (e: CameraAccessException) {
                Log.e(tag, "toggle marshmallow flashlight ${e.message}")
            }
        }
    }
}
