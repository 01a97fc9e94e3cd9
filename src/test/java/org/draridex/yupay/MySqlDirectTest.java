package org.draridex.yupay;

import org.junit.jupiter.api.Test;

/** MySQL storage with a new connection per call. */
class MySqlDirectTest {

    @Test
    void storageWorksOnMariaDbDirectly() throws Exception {
        MySqlStorage.run(false);
    }
}
