package cgl.narada.service.qos;

/**
 * Stand-in for the broker client's producer constraints; only declared as a
 * field by the code.
 */
public class ProducerConstraints {
}
