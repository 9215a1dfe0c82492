package dalvavan.player.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The device components: HTTP requests, media, location, alerts, vibration, persistent cache. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** Runs step i's finished code when state variable step becomes i + 1. */
    static void steps(Uie a, int step, Uie.Code... codes) {
        for (int i = 0; i < codes.length; i++) {
            a.state(step, i + 1).onEnter(0, codes[i]).end();
        }
    }

    /** Code that adds one to the state variable step. */
    static Uie.Code next(Uie.Code c, int step) {
        return c.i(1).load(step, Uie.INT).op(0x10).store(step, Uie.INT);
    }

    @Test
    public void httpRequestsPostGetSendPartsAndReportFailures() throws Exception {
        Uie a = new Uie();
        int screen = a.stateVar(Uie.INT);
        int step = a.stateVar(Uie.INT);
        int out = a.var(Uie.STR);
        int h = a.var(Uie.HANDLE);
        int w = a.var(Uie.HANDLE);
        a.main(a.code().s("").store(out, Uie.STR).create("uie_HttpRequest", "uie_IHttpRequest")
                .store(h, Uie.HANDLE).create("uie_BytesWriter", "uie_IBytesWriter").store(w, Uie.HANDLE)
                .i(1).store(screen, Uie.INT).i(1).store(step, Uie.INT).done());
        Uie.Code ok = a.code();
        TextTest.call(ok, h, 5, Uie.INT, out);                              // response code
        ok.load(h, Uie.HANDLE).callc(9, 0, Uie.HANDLE).callc(0, 0, Uie.STR).add(out, Uie.STR);
        ok.i(0).i(0).load(h, Uie.HANDLE).callc(6, 0, Uie.INT).op(0x22).add(out, Uie.BOOL); // headers
        next(ok, step).clear(screen).i(1).store(screen, Uie.INT).done();
        Uie.Code fail = a.code().s("fail").add(out, Uie.STR);
        next(fail, step).clear(screen).i(1).store(screen, Uie.INT).done();
        a.state(screen, 1).show(a.el(Uie.LABEL, 0x01, a.code().load(out, Uie.STR).s("out=").cat(2).done()))
                .onComponent(1, a.code().load(h, Uie.HANDLE).done(), new int[0], ok)
                .onComponent(0, a.code().load(h, Uie.HANDLE).done(), new int[0], fail).end();
        Uie.Code post = a.code();
        TextTest.call(post, h, 0, 7, out, "X-Test", "hello").pop(Uie.INT);
        TextTest.call(post, h, 2, 7, out, 0).pop(Uie.INT);            // POST
        TextTest.call(post, w, 0, 7, out, "payload");
        post.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).load(h, Uie.HANDLE).callc(1, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(post, h, 3, 7, out, "echo").pop(Uie.INT).done();
        Uie.Code missing = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(missing, h, 3, 7, out, "missing.txt").pop(Uie.INT).done();
        Uie.Code refused = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(refused, h, 3, 7, out, "http://localhost:1/").pop(Uie.INT);
        TextTest.call(refused, h, 10, Uie.INT, out).done();                 // error: not done yet
        Uie.Code multi = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(multi, h, 2, 7, out, 2).pop(Uie.INT);           // multipart POST
        TextTest.call(multi, w, 0, 7, out, "part-data");
        multi.load(w, Uie.HANDLE).callc(3, 0, Uie.HANDLE).s("").s("text/plain").s("f1")
                .load(h, Uie.HANDLE).callc(12, 4, Uie.INT).pop(Uie.INT);
        TextTest.call(multi, h, 3, 7, out, "echo").pop(Uie.INT).done();
        Uie.Code cancel = a.code().bool(true).load(h, Uie.HANDLE).callc(13, 1, Uie.INT).pop(Uie.INT);
        TextTest.call(cancel, h, 3, 7, out, "slow").pop(Uie.INT);
        TextTest.call(cancel, h, 4, 7, out).pop(Uie.INT).done();
        steps(a, step, post, missing, refused, multi, cancel);
        try (Host host = new Host()) {
            host.start(a.build());
            host.expect("out= 200 POST:hello:payload true 404  true -1 fail 200 POST:null:"
                    + "|--***Multi-part_boundary***|Content-Disposition: form-data;name=\"f1\""
                    + "|Content-Type: text/plain|Content-Length: 9||part-data"
                    + "|--***Multi-part_boundary***-- true fail\"");
        }
    }
}
