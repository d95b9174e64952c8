package com.obrador.kaba_key.gcm;

/**
 * Interface to retrieve the Result of Push Registration
 */
public interface PushRegistrationListener {
    void registrationSuccess(String registrationId);
    /**
     * Called for any failed or empty registration; no reason is passed.
     */
    void registrationFailure();
}
