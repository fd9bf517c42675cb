// Stand-in for the native scan engine's sample-upload worker: the engine keeps no samples to upload.
package com.zenrivio.mcs.android;

public class BountyWorker {
}
