package com.pribebex;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.PribebexStubServer;

/** Test classes that talk to the stub servers: one server per class, and a process end after each test. */
public abstract class StubServerTest {
    static PribebexStubServer stub;

    @BeforeClass
    public static void startStub() throws Exception { stub = PribebexStubServer.start(); }

    @AfterClass
    public static void stopStub() { stub.stop(); }

    @After
    public void endProcess() { Ui.endProcess(); }

    /** Runs a check with the servers down, then starts them again. */
    static void whileStubDown(Runnable check) throws Exception {
        stub.stop();
        try {
            check.run();
        } finally {
            stub = PribebexStubServer.start();
        }
    }
}
