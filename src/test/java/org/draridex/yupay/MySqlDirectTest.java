package org.draridex.yupay;

import org.junit.jupiter.api.Test;

/** Job 19: MySQL storage with a new connection per call. */
class MySqlDirectTest {

    @Test
    void jobsWorkOnMariaDbDirectly() throws Exception {
        MySqlJobs.run(false);
    }
}
