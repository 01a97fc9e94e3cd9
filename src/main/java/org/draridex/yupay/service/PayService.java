/*
 * Contract for each payment provider: order creation, shutdown and name.
 */
package org.draridex.yupay.service;

import java.util.UUID;

public interface PayService {
    String createOrder(UUID uuid, String playerName, double amountRmb, String orderId);
    void stop();
    String getName();
}
