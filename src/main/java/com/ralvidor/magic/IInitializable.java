package com.ralvidor.magic;

/**
 * A module that Magic initializes in onCreate, or at once when it is set after onCreate, and that
 * receives the app's pause and resume events.
 */
public interface IInitializable {

	public void Initialize();

	public boolean IsInitialized();

	public void onPause();

	public void onResume();
}
