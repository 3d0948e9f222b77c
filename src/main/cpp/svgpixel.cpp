// gpuimage-library: the native side of com.norvomex.svgpixelnative.SvgPixelHelper.
// Parses a pixel picture (an SVG of <rect> cells on a W x H grid), paints regions on hit,
// renders the label, alpha and no-label images and writes the picture back as SVG.
//
// Conventions: images are RGBA bytes, row 0 at the top, one texel per cell (the no-label
// image uses s x s pixels per cell). Hit and centre coordinates are fractions 0..1 of the
// picture, x to the right and y down: the texture coordinates GPUImageThreeInputFilter.getHitPoint
// returns and getPointOnView takes back.
#include <jni.h>

#include <algorithm>
#include <atomic>
#include <cmath>
#include <cstdint>
#include <cstdio>
#include <mutex>
#include <new>
#include <string>
#include <unordered_map>
#include <vector>

namespace {

const int kMaxSide = 2048;       // larger pictures are refused
const int kNoLabelSize = 512;    // the no-label image is about this wide

struct Region {
    int x, y, w, h;              // cells, clipped to the grid
    uint32_t rgb;                // 0xRRGGBB
    int label = 0;               // 1..N
    bool painted = false;
};

struct Picture {
    int width = 0, height = 0;
    std::vector<Region> regions;
    std::vector<uint32_t> colours;   // colour of label i + 1
    std::vector<int> owner;          // per cell: region index + 1, 0 = none
};

struct State {
    std::mutex lock;                 // guards everything but status
    std::atomic<float> status{0.f};
    Picture pic;
    int current = 0;                 // current label
    int lastHit = 0;                 // id of the region last painted
};

// Handle 0 (destroyed or never created) reads as an empty, parsed picture.
State& stateOf(jlong obj) {
    static State* empty = [] { State* s = new State; s->status = 1.f; return s; }();
    return obj ? *reinterpret_cast<State*>(static_cast<intptr_t>(obj)) : *empty;
}

// ---- parsing ----

bool isSpace(char c) { return c == ' ' || c == '\t' || c == '\n' || c == '\r'; }
bool isDigit(char c) { return c >= '0' && c <= '9'; }
bool isNameChar(char c) {
    return isDigit(c) || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == ':' || c == '_' || c == '-' || c == '.';
}

struct Tag {
    std::string name;
    std::vector<std::pair<std::string, std::string>> attrs;
    const std::string* get(const char* key) const {
        for (const auto& a : attrs)
            if (a.first == key) return &a.second;
        return nullptr;
    }
};

// Reads the next start tag from pos on, skipping comments, declarations and end tags.
// Returns false at the end of the text or at </svg>.
bool nextTag(const std::string& s, size_t& pos, Tag& tag) {
    const size_t n = s.size();
    while ((pos = s.find('<', pos)) != std::string::npos) {
        if (s.compare(pos, 4, "<!--") == 0) {
            pos = s.find("-->", pos + 4);
            if (pos == std::string::npos) return false;
            continue;
        }
        if (pos + 1 < n && (s[pos + 1] == '!' || s[pos + 1] == '?' || s[pos + 1] == '/')) {
            if (s.compare(pos + 1, 4, "/svg") == 0) return false;
            pos = s.find('>', pos);
            if (pos == std::string::npos) return false;
            continue;
        }
        size_t i = pos + 1;
        tag.name.clear();
        tag.attrs.clear();
        while (i < n && isNameChar(s[i])) tag.name += s[i++];
        while (i < n) {
            while (i < n && isSpace(s[i])) ++i;
            if (i >= n || s[i] == '>' || s[i] == '/') break;
            size_t k = i;
            while (i < n && !isSpace(s[i]) && s[i] != '=' && s[i] != '>' && s[i] != '/') ++i;
            std::string key = s.substr(k, i - k), value;
            while (i < n && isSpace(s[i])) ++i;
            if (i < n && s[i] == '=') {
                ++i;
                while (i < n && isSpace(s[i])) ++i;
                if (i < n && (s[i] == '"' || s[i] == '\'')) {
                    size_t e = s.find(s[i], i + 1);
                    if (e == std::string::npos) return false;
                    value = s.substr(i + 1, e - i - 1);
                    i = e + 1;
                } else {
                    k = i;
                    while (i < n && !isSpace(s[i]) && s[i] != '>') ++i;
                    value = s.substr(k, i - k);
                }
            }
            if (!key.empty()) tag.attrs.emplace_back(std::move(key), std::move(value));
        }
        pos = s.find('>', i);
        if (pos == std::string::npos) return false;
        ++pos;
        if (!tag.name.empty()) return true;
    }
    return false;
}

// Reads a decimal number at s[i] without the C locale; skips leading spaces and commas.
bool readNumber(const std::string& s, size_t& i, double& out) {
    size_t j = i;
    while (j < s.size() && (isSpace(s[j]) || s[j] == ',')) ++j;
    double sign = 1, v = 0;
    if (j < s.size() && (s[j] == '+' || s[j] == '-')) sign = s[j++] == '-' ? -1 : 1;
    bool digits = false;
    for (; j < s.size() && isDigit(s[j]); ++j, digits = true) v = v * 10 + (s[j] - '0');
    if (j < s.size() && s[j] == '.') {
        double f = 0.1;
        for (++j; j < s.size() && isDigit(s[j]); ++j, f *= 0.1, digits = true) v += (s[j] - '0') * f;
    }
    if (!digits) return false;
    if (j < s.size() && (s[j] == 'e' || s[j] == 'E')) {
        size_t k = j + 1;
        int es = 1, e = 0;
        if (k < s.size() && (s[k] == '+' || s[k] == '-')) es = s[k++] == '-' ? -1 : 1;
        if (k < s.size() && isDigit(s[k])) {
            for (; k < s.size() && isDigit(s[k]); ++k) e = std::min(e * 10 + (s[k] - '0'), 9999);
            v *= std::pow(10.0, es * e);
            j = k;
        }
    }
    out = sign * v;
    i = j;
    return true;
}

bool numberAttr(const Tag& t, const char* key, double& out) {
    const std::string* v = t.get(key);
    size_t i = 0;
    return v && readNumber(*v, i, out);
}

// "#rrggbb" or "#rgb".
bool parseColour(const std::string* v, uint32_t& rgb) {
    if (!v) return false;
    std::string s = *v;
    s.erase(std::remove_if(s.begin(), s.end(), isSpace), s.end());
    if (s.empty() || s[0] != '#' || (s.size() != 7 && s.size() != 4)) return false;
    uint32_t c = 0;
    for (size_t i = 1; i < s.size(); ++i) {
        char h = s[i];
        int d = isDigit(h) ? h - '0' : (h >= 'a' && h <= 'f') ? h - 'a' + 10 : (h >= 'A' && h <= 'F') ? h - 'A' + 10 : -1;
        if (d < 0) return false;
        c = s.size() == 7 ? (c << 4) | d : (c << 8) | (d * 17);
    }
    rgb = c;
    return true;
}

bool hasClass(const std::string* v, const char* name) {
    if (!v) return false;
    size_t i = 0, n = v->size();
    while (i < n) {
        while (i < n && isSpace((*v)[i])) ++i;
        size_t k = i;
        while (i < n && !isSpace((*v)[i])) ++i;
        if (i > k && v->compare(k, i - k, name) == 0) return true;
    }
    return false;
}

// Rounds a coordinate to a cell edge in 0..max (NaN gives 0).
int edge(double v, int max) {
    if (!(v > 0)) return 0;
    if (v >= max) return max;
    return static_cast<int>(std::floor(v + 0.5));
}

// Lays the rects on the grid (later ones on top), drops those left with no cell and numbers
// the distinct colours in order of first appearance.
Picture build(int w, int h, const std::vector<Region>& rects) {
    Picture p;
    p.width = w;
    p.height = h;
    p.owner.assign(static_cast<size_t>(w) * h, 0);
    for (size_t k = 0; k < rects.size(); ++k) {
        const Region& r = rects[k];
        for (int y = r.y; y < r.y + r.h; ++y)
            std::fill_n(p.owner.begin() + static_cast<size_t>(y) * w + r.x, r.w, static_cast<int>(k + 1));
    }
    std::vector<int> id(rects.size() + 1, 0);   // old id -> new id
    for (int o : p.owner) id[o] = 1;
    id[0] = 0;
    std::unordered_map<uint32_t, int> labels;
    for (size_t k = 0; k < rects.size(); ++k) {
        if (!id[k + 1]) continue;
        Region r = rects[k];
        auto it = labels.emplace(r.rgb, static_cast<int>(p.colours.size()) + 1);
        if (it.second) p.colours.push_back(r.rgb);
        r.label = it.first->second;
        id[k + 1] = static_cast<int>(p.regions.size()) + 1;
        p.regions.push_back(r);
    }
    for (int& o : p.owner) o = id[o];
    return p;
}

// Anything that is not such a picture gives an empty one.
Picture parse(const std::string& text) {
    size_t pos = 0;
    Tag tag;
    bool inSvg = false;
    double ox = 0, oy = 0, w = 0, h = 0;
    std::vector<Region> rects;
    while (nextTag(text, pos, tag)) {
        if (!inSvg) {
            if (tag.name != "svg") continue;
            const std::string* box = tag.get("viewBox");
            size_t i = 0;
            double b[4];
            int got = 0;
            while (box && got < 4 && readNumber(*box, i, b[got])) ++got;
            if (got == 4 && b[2] > 0 && b[3] > 0) {
                ox = b[0]; oy = b[1]; w = b[2]; h = b[3];
            } else if (!numberAttr(tag, "width", w) || !numberAttr(tag, "height", h)) {
                return Picture();
            }
            if (!(w >= 0.5 && w < kMaxSide + 0.5 && h >= 0.5 && h < kMaxSide + 0.5)) return Picture();
            w = std::floor(w + 0.5);
            h = std::floor(h + 0.5);
            inSvg = true;
        } else if (tag.name == "rect") {
            double x = 0, y = 0, rw, rh;
            Region r{};
            if (!numberAttr(tag, "width", rw) || !numberAttr(tag, "height", rh) || !parseColour(tag.get("fill"), r.rgb))
                continue;
            numberAttr(tag, "x", x);
            numberAttr(tag, "y", y);
            r.x = edge(x - ox, static_cast<int>(w));
            r.y = edge(y - oy, static_cast<int>(h));
            r.w = edge(x - ox + rw, static_cast<int>(w)) - r.x;
            r.h = edge(y - oy + rh, static_cast<int>(h)) - r.y;
            r.painted = hasClass(tag.get("class"), "painted");
            if (r.w > 0 && r.h > 0) rects.push_back(r);
        }
    }
    if (!inSvg) return Picture();
    return build(static_cast<int>(w), static_cast<int>(h), rects);
}

std::string serialize(const Picture& p) {
    std::string out;
    char buf[192];
    std::snprintf(buf, sizeof buf,
                  "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%d\" height=\"%d\" viewBox=\"0 0 %d %d\">\n",
                  p.width, p.height, p.width, p.height);
    out += buf;
    for (const Region& r : p.regions) {
        std::snprintf(buf, sizeof buf, "<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" fill=\"#%06x\"%s/>\n",
                      r.x, r.y, r.w, r.h, static_cast<unsigned>(r.rgb), r.painted ? " class=\"painted\"" : "");
        out += buf;
    }
    out += "</svg>\n";
    return out;
}

// ---- images ----

// Light grey from the colour's brightness; darker for the current label.
uint32_t grey(uint32_t rgb, bool current) {
    int lum = (299 * ((rgb >> 16) & 255) + 587 * ((rgb >> 8) & 255) + 114 * (rgb & 255)) / 1000;
    uint32_t g = (current ? 96 : 192) + lum / 4;
    return g << 16 | g << 8 | g;
}

void put(uint8_t* px, uint32_t rgb) {
    px[0] = rgb >> 16 & 255;
    px[1] = rgb >> 8 & 255;
    px[2] = rgb & 255;
    px[3] = 255;
}

std::vector<uint8_t> labelImage(const State& s) {
    const Picture& p = s.pic;
    std::vector<uint8_t> px(p.owner.size() * 4, 0);
    for (size_t c = 0; c < p.owner.size(); ++c) {
        if (!p.owner[c]) continue;
        const Region& r = p.regions[p.owner[c] - 1];
        put(&px[c * 4], r.painted ? r.rgb : grey(r.rgb, r.label == s.current));
    }
    return px;
}

std::vector<uint8_t> alphaImage(const Picture& p) {
    std::vector<uint8_t> px(p.owner.size() * 4, 0);
    for (size_t c = 0; c < p.owner.size(); ++c)
        if (p.owner[c]) put(&px[c * 4], 0xFFFFFF);
    return px;
}

int noLabelScale(const Picture& p) { return std::max(1, kNoLabelSize / std::max({p.width, p.height, 1})); }
// An empty picture gives 1 x 1 so that callers can still make a bitmap.
int noLabelWidth(const Picture& p) { return std::max(1, p.width * noLabelScale(p)); }
int noLabelHeight(const Picture& p) { return std::max(1, p.height * noLabelScale(p)); }

std::vector<uint8_t> noLabelImage(const Picture& p) {
    const int s = noLabelScale(p), iw = noLabelWidth(p);
    std::vector<uint8_t> px(static_cast<size_t>(iw) * noLabelHeight(p) * 4, 0);
    for (int y = 0; y < p.height; ++y)
        for (int x = 0; x < p.width; ++x) {
            int o = p.owner[static_cast<size_t>(y) * p.width + x];
            if (!o) continue;
            const Region& r = p.regions[o - 1];
            uint32_t rgb = r.painted ? r.rgb : grey(r.rgb, false);
            for (int dy = 0; dy < s; ++dy)
                for (int dx = 0; dx < s; ++dx) put(&px[((static_cast<size_t>(y) * s + dy) * iw + x * s + dx) * 4], rgb);
        }
    return px;
}

// ---- JNI helpers ----

// Copies as much as fits; a null or short buffer is not an error.
void copyOut(JNIEnv* env, jbyteArray buffer, const std::vector<uint8_t>& px) {
    if (!buffer) return;
    jsize n = static_cast<jsize>(std::min<size_t>(env->GetArrayLength(buffer), px.size()));
    if (n > 0) env->SetByteArrayRegion(buffer, 0, n, reinterpret_cast<const jbyte*>(px.data()));
}

jshort toShort(long v) { return static_cast<jshort>(std::min<long>(std::max<long>(v, -32768), 32767)); }

// One entry per label, from field(picture, label index).
template <class F>
jshortArray labelArray(JNIEnv* env, jlong obj, F field) {
    State& s = stateOf(obj);
    std::vector<jshort> v;
    {
        std::lock_guard<std::mutex> g(s.lock);
        for (size_t i = 0; i < s.pic.colours.size(); ++i) v.push_back(toShort(field(s.pic, i)));
    }
    jshortArray a = env->NewShortArray(static_cast<jsize>(v.size()));
    if (a && !v.empty()) env->SetShortArrayRegion(a, 0, static_cast<jsize>(v.size()), v.data());
    return a;
}

long regionsOf(const Picture& p, size_t label, bool unpaintedOnly) {
    long n = 0;
    for (const Region& r : p.regions)
        if (r.label == static_cast<int>(label) + 1 && !(unpaintedOnly && r.painted)) ++n;
    return n;
}

}  // namespace

#define JNI(ret, name) extern "C" JNIEXPORT ret JNICALL Java_com_norvomex_svgpixelnative_SvgPixelHelper_##name
#define LOCK(s) std::lock_guard<std::mutex> guard((s).lock)

JNI(jlong, nativeCreateObj)(JNIEnv*, jobject) {
    return static_cast<jlong>(reinterpret_cast<intptr_t>(new (std::nothrow) State));
}

JNI(void, nativeDestoryObj)(JNIEnv*, jobject, jlong obj) {
    if (obj) delete reinterpret_cast<State*>(static_cast<intptr_t>(obj));
}

JNI(void, nativeParseSvg)(JNIEnv* env, jobject, jlong obj, jbyteArray bytes) {
    if (!obj) return;
    State& s = stateOf(obj);
    s.status = 0.f;
    std::string text;
    if (bytes) {
        text.resize(env->GetArrayLength(bytes));
        if (!text.empty()) env->GetByteArrayRegion(bytes, 0, static_cast<jsize>(text.size()), reinterpret_cast<jbyte*>(&text[0]));
    }
    Picture p = parse(text);
    {
        LOCK(s);
        s.pic = std::move(p);
        s.current = 0;
        s.lastHit = 0;
    }
    s.status = 1.f;
}

JNI(jfloat, nativeGetParseStatus)(JNIEnv*, jobject, jlong obj) { return stateOf(obj).status; }

JNI(jint, nativeGetWidth)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return s.pic.width; }
JNI(jint, nativeGetHeight)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return s.pic.height; }
JNI(jint, nativeGetTextWidth)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return s.pic.width; }
JNI(jint, nativeGetTextHeight)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return s.pic.height; }

JNI(void, nativeGetLabelImage)(JNIEnv* env, jobject, jlong obj, jbyteArray buffer) {
    State& s = stateOf(obj);
    std::vector<uint8_t> px;
    { LOCK(s); px = labelImage(s); }
    copyOut(env, buffer, px);
}

JNI(void, nativeGetAlphaImage)(JNIEnv* env, jobject, jlong obj, jbyteArray buffer) {
    State& s = stateOf(obj);
    std::vector<uint8_t> px;
    { LOCK(s); px = alphaImage(s.pic); }
    copyOut(env, buffer, px);
}

JNI(void, nativeSetCurrentLabel)(JNIEnv*, jobject, jlong obj, jint label) {
    State& s = stateOf(obj);
    LOCK(s);
    s.current = label;
}

JNI(jshortArray, nativeGetLabel)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture&, size_t i) { return static_cast<long>(i) + 1; });
}
JNI(jshortArray, nativeGetLabelCount)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture& p, size_t i) { return regionsOf(p, i, true); });
}
JNI(jshortArray, nativeGetLabelTotals)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture& p, size_t i) { return regionsOf(p, i, false); });
}
JNI(jshortArray, nativeGetLabelRed)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture& p, size_t i) { return static_cast<long>(p.colours[i] >> 16 & 255); });
}
JNI(jshortArray, nativeGetLabelGreen)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture& p, size_t i) { return static_cast<long>(p.colours[i] >> 8 & 255); });
}
JNI(jshortArray, nativeGetLabelBlue)(JNIEnv* env, jobject, jlong obj) {
    return labelArray(env, obj, [](const Picture& p, size_t i) { return static_cast<long>(p.colours[i] & 255); });
}

// Centre of the first unpainted region of the current label, or null.
JNI(jfloatArray, nativeGetLabelCenter)(JNIEnv* env, jobject, jlong obj) {
    State& s = stateOf(obj);
    jfloat c[2];
    bool found = false;
    {
        LOCK(s);
        for (const Region& r : s.pic.regions)
            if (r.label == s.current && !r.painted) {
                c[0] = (r.x + r.w * 0.5f) / s.pic.width;
                c[1] = (r.y + r.h * 0.5f) / s.pic.height;
                found = true;
                break;
            }
    }
    if (!found) return nullptr;
    jfloatArray a = env->NewFloatArray(2);
    if (a) env->SetFloatArrayRegion(a, 0, 2, c);
    return a;
}

JNI(jbyteArray, nativeGetNoLabelImage)(JNIEnv* env, jobject, jlong obj) {
    State& s = stateOf(obj);
    std::vector<uint8_t> px;
    { LOCK(s); px = noLabelImage(s.pic); }
    jbyteArray a = env->NewByteArray(static_cast<jsize>(px.size()));
    if (a) env->SetByteArrayRegion(a, 0, static_cast<jsize>(px.size()), reinterpret_cast<const jbyte*>(px.data()));
    return a;
}

JNI(jint, nativeGetNoLabelWidth)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return noLabelWidth(s.pic); }
JNI(jint, nativeGetNoLabelHeight)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return noLabelHeight(s.pic); }

JNI(jstring, nativeSvgToString)(JNIEnv* env, jobject, jlong obj) {
    State& s = stateOf(obj);
    std::string text;
    { LOCK(s); text = serialize(s.pic); }
    return env->NewStringUTF(text.c_str());
}

// Paints the region under (x, y) when it is an unpainted region of the current label.
JNI(jint, nativeHitTest)(JNIEnv*, jobject, jlong obj, jfloat x, jfloat y) {
    State& s = stateOf(obj);
    LOCK(s);
    const Picture& p = s.pic;
    if (!(x >= 0 && x < 1 && y >= 0 && y < 1) || p.owner.empty()) return 0;
    int cx = std::min(static_cast<int>(x * p.width), p.width - 1);
    int cy = std::min(static_cast<int>(y * p.height), p.height - 1);
    int id = p.owner[static_cast<size_t>(cy) * p.width + cx];
    if (!id) return 0;
    Region& r = s.pic.regions[id - 1];
    if (r.painted || r.label != s.current) return 0;
    r.painted = true;
    s.lastHit = id;
    return r.label;
}

JNI(jint, getLastColorOfHit)(JNIEnv*, jobject, jlong obj) { State& s = stateOf(obj); LOCK(s); return s.lastHit; }

// One PixelNumber per region: label, id, centre in thousandths, painted flag and size level.
JNI(jobjectArray, getStatusOfPixelNumber)(JNIEnv* env, jobject, jlong obj) {
    State& s = stateOf(obj);
    std::vector<Region> regions;
    int w, h;
    {
        LOCK(s);
        regions = s.pic.regions;
        w = std::max(1, s.pic.width);
        h = std::max(1, s.pic.height);
    }
    jclass cls = env->FindClass("com/norvomex/svgpixelnative/PixelNumber");
    if (!cls) return nullptr;
    jmethodID init = env->GetMethodID(cls, "<init>", "()V");
    jfieldID fLabel = env->GetFieldID(cls, "pixelLabel", "I"), fColor = env->GetFieldID(cls, "pixelColor", "I");
    jfieldID fCx = env->GetFieldID(cls, "cx", "I"), fCy = env->GetFieldID(cls, "cy", "I");
    jfieldID fHit = env->GetFieldID(cls, "bHitted", "I"), fLevel = env->GetFieldID(cls, "level", "I");
    if (!init || !fLabel || !fColor || !fCx || !fCy || !fHit || !fLevel) return nullptr;
    jobjectArray out = env->NewObjectArray(static_cast<jsize>(regions.size()), cls, nullptr);
    if (!out) return nullptr;
    const int side = std::max(w, h);
    for (size_t i = 0; i < regions.size(); ++i) {
        const Region& r = regions[i];
        jobject n = env->NewObject(cls, init);
        if (!n) return nullptr;
        env->SetIntField(n, fLabel, r.label);
        env->SetIntField(n, fColor, static_cast<jint>(i) + 1);
        env->SetIntField(n, fCx, static_cast<jint>(std::lround((r.x + r.w * 0.5) * 1000 / w)));
        env->SetIntField(n, fCy, static_cast<jint>(std::lround((r.y + r.h * 0.5) * 1000 / h)));
        env->SetIntField(n, fHit, r.painted ? 1 : 0);
        env->SetIntField(n, fLevel, std::max(1, std::min(r.w, r.h) * 64 / side));
        env->SetObjectArrayElement(out, static_cast<jsize>(i), n);
        env->DeleteLocalRef(n);
    }
    return out;
}
