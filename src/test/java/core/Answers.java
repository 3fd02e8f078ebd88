package core;

import java.util.ArrayList;
import java.util.List;

/** Records every answer (and event) a plug-in gives, as the page would receive it. */
public class Answers extends PluginCallback {
    public final List<Integer> codes = new ArrayList<>();
    public final List<String> data = new ArrayList<>();
    public final List<Boolean> keeps = new ArrayList<>();

    @Override
    public void onResult(int code, Object value, boolean keep) {
        codes.add(code);
        data.add(String.valueOf(value));
        keeps.add(keep);
    }

    public int lastCode() {
        return codes.get(codes.size() - 1);
    }

    public String last() {
        return data.get(data.size() - 1);
    }
}
