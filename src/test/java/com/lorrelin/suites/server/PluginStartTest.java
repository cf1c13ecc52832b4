/*
 * Checks that enabling registers every command, with aliases found ignoring case and under the
 * namespaced label. It also checks that disabling closes an open claim chest, saves what is left
 * and shows hidden armor again.
 */
package com.lorrelin.suites.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PluginStartTest extends PluginTestBase {

    @Test
    void enableAnswersEveryCommandAndDisableSavesChestsAndShowsArmor() throws Exception {
        assertEquals(6, run(server.console, "/devolucion").size());
        assertEquals("[Devoluciones] Este comando solo puede usarlo un jugador.", runLast(server.console, "/reclamar"));
        for (String label : List.of("hidearmor", "phantomarmor", "armadurafantasma", "ARMADURA", "drakes:hidearmor")) {
            assertEquals("Este comando solo puede ser ejecutado por jugadores en Dallas.",
                    runLast(server.console, "/" + label), label);
        }

        Player admin = PhantomArmorJobsTest.wearIron(server.join("Admin", true));
        // 100 diamonds are 64 + 36; taking slot 1 removes the 36, so disable saves one stack of
        // 64.
        Player alex = openClaim("DIAMOND 100");
        take(alex, 1);
        run(admin, "/hidearmor on");

        server.disable();
        assertNull(top(alex).getHolder());
        assertEquals(List.of("DIAMOND x64"), stored(key(alex)));
        assertTrue(auditLines().get(1).contains("CLAIM actor=Alex"));
        assertEquals(PhantomArmorJobsTest.IRON, PhantomArmorJobsTest.seen(alex, admin));
    }
}
