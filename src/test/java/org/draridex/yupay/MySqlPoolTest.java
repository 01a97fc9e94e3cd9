package org.draridex.yupay;

import org.junit.jupiter.api.Test;

/** Job 19: MySQL storage through the Hikari pool. */
class MySqlPoolTest {

    @Test
    void jobsWorkOnMariaDbThroughThePool() throws Exception {
        MySqlJobs.run(true);
    }
}
