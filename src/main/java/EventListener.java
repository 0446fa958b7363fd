/**
 * Callback that receives a single byte event type from its dispatcher.
 */
public interface EventListener {

    void onEvent(byte eventType);

}
