package androidx.core.app;

/**
 * The engagement SDK's base for its job services.
 */
public abstract class EngageJobIntentService extends JobIntentService {
}
