package org.draridex.yupay;

import org.junit.jupiter.api.Test;

/** MySQL storage through the Hikari pool. */
class MySqlPoolTest {

    @Test
    void storageWorksOnMariaDbThroughThePool() throws Exception {
        MySqlStorage.run(true);
    }
}
