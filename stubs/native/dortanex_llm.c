/*
 * Stand-in for the app's native LLM library "dortanex_llm" (a llama.cpp wrapper that can't be had
 * here) behind com.dortanex.android.llm.LlamaNative. Not a model: it generates from the messages
 * by the syntax in README ("On-device model stand-in"), streamed word by word; a token is a
 * whitespace-separated word.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#define WS " \t\n\v\f\r"

typedef struct { char *b; size_t n, cap; } Buf;
typedef struct { int n_ctx, n_threads; volatile int cancel; int calls; long size; char *path, *cache; } Model;
typedef struct { char *role, *content, *tcid; int ncalls; char *id[8], *name[8], *args[8]; } Msg;

static void put(Buf *o, const char *s, size_t n) {
    if (o->n + n + 1 > o->cap) { o->cap = (o->n + n + 1) * 2; o->b = realloc(o->b, o->cap); }
    memcpy(o->b + o->n, s, n); o->n += n; o->b[o->n] = 0;
}
static void puts_(Buf *o, const char *s) { put(o, s ? s : "", s ? strlen(s) : 0); }
static void pf(Buf *o, const char *f, ...) {
    char t[256]; va_list a; va_start(a, f); vsnprintf(t, sizeof t, f, a); va_end(a); puts_(o, t);
}
static void pesc(Buf *o, const char *s) { /* as a JSON string */
    put(o, "\"", 1);
    for (; s && *s; s++) {
        if (*s == '"' || *s == '\\') { put(o, "\\", 1); put(o, s, 1); }
        else if ((unsigned char)*s < 0x20) pf(o, "\\u%04x", *s);
        else put(o, s, 1);
    }
    put(o, "\"", 1);
}
static int isws(char c) { return c == ' ' || (c >= '\t' && c <= '\r'); }
static int words(const char *s) {
    int n = 0;
    for (; s && *s; s++) n += !isws(*s) && (s[1] == 0 || isws(s[1]));
    return n;
}
static int common_words(const char *a, const char *b) { /* leading words two texts share */
    int n = 0;
    for (; a && b; n++) {
        while (isws(*a)) a++;
        while (isws(*b)) b++;
        size_t la = strcspn(a, WS), lb = strcspn(b, WS);
        if (!la || la != lb || memcmp(a, b, la)) break;
        a += la; b += lb;
    }
    return n;
}
static double now_ms(void) { struct timespec t; clock_gettime(CLOCK_MONOTONIC, &t); return t.tv_sec * 1e3 + t.tv_nsec / 1e6; }

/* --- minimal JSON reading of the messages array (role, content, tool_calls, tool_call_id) --- */
typedef struct { const char *p; } P;
static void ws(P *s) { while (isws(*s->p)) s->p++; }
static char *pstr(P *s) { /* parser on the opening quote; returns the string unescaped */
    Buf o = {0};
    put(&o, "", 0);
    for (s->p++; *s->p && *s->p != '"'; s->p++) {
        if (*s->p != '\\') { put(&o, s->p, 1); continue; }
        char c = *++s->p, hx[5] = {0}, t[3];
        if (!c) break;
        if (c != 'u') {
            c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
            put(&o, &c, 1);
            continue;
        }
        unsigned u = strtoul(strncpy(hx, s->p + 1, 4), NULL, 16), k = u < 0x80 ? 1 : u < 0x800 ? 2 : 3;
        s->p += strlen(hx); /* surrogate pairs are not joined */
        t[0] = k == 1 ? u : k == 2 ? 0xC0 | u >> 6 : 0xE0 | u >> 12;
        t[1] = 0x80 | (k == 2 ? u & 63 : u >> 6 & 63);
        t[2] = 0x80 | (u & 63);
        put(&o, t, k);
    }
    if (*s->p) s->p++;
    return o.b;
}
static void skip(P *s) {
    ws(s);
    if (*s->p == '"') { free(pstr(s)); return; }
    if (*s->p == '{' || *s->p == '[') {
        for (s->p++;;) {
            ws(s);
            if (!*s->p) return;
            if (*s->p == '}' || *s->p == ']') { s->p++; return; }
            if (*s->p == ',' || *s->p == ':') s->p++; else skip(s);
        }
    }
    while (*s->p && !strchr(",}] \t\n\r", *s->p)) s->p++;
}
static void sval(P *s, char **v) { free(*v); *v = NULL; ws(s); if (*s->p == '"') *v = pstr(s); else skip(s); }
/* Walks an object ('{') or array ('['): f gets each key (NULL for items) with the parser on the value. */
static void walk(P *s, char open, void (*f)(P *, const char *, void *), void *m) {
    ws(s);
    if (*s->p != open) { skip(s); return; }
    int isobj = *s->p++ == '{';
    for (;;) {
        ws(s);
        if (*s->p == ',') { s->p++; continue; }
        if (!*s->p || *s->p == '}' || *s->p == ']') { if (*s->p) s->p++; return; }
        char *k = NULL;
        if (isobj) { if (*s->p != '"') { skip(s); continue; } k = pstr(s); ws(s); if (*s->p == ':') s->p++; }
        f(s, k, m);
        free(k);
    }
}
static void call_key(P *s, const char *k, void *u) {
    Msg *m = u; int i = m->ncalls;
    if (!strcmp(k, "id")) sval(s, &m->id[i]);
    else if (!strcmp(k, "function")) walk(s, '{', call_key, m);
    else if (!strcmp(k, "name")) sval(s, &m->name[i]);
    else if (!strcmp(k, "arguments")) sval(s, &m->args[i]);
    else skip(s);
}
static void call_item(P *s, const char *k, void *u) { Msg *m = u; walk(s, '{', call_key, m); if (m->ncalls < 7) m->ncalls++; }
static void msg_key(P *s, const char *k, void *u) {
    Msg *m = u;
    if (!strcmp(k, "role")) sval(s, &m->role);
    else if (!strcmp(k, "content")) sval(s, &m->content);
    else if (!strcmp(k, "tool_call_id")) sval(s, &m->tcid);
    else if (!strcmp(k, "tool_calls")) walk(s, '[', call_item, m);
    else skip(s);
}
typedef struct { Msg *v; int n, cap; } Msgs;
static void msg_item(P *s, const char *k, void *u) {
    Msgs *l = u;
    if (l->n == l->cap) l->v = realloc(l->v, (l->cap = l->cap * 2 + 8) * sizeof(Msg));
    memset(&l->v[l->n], 0, sizeof(Msg));
    walk(s, '{', msg_key, &l->v[l->n++]);
}
static void free_msgs(Msgs *l) {
    for (Msg *m = l->v; m < l->v + l->n; m++) {
        free(m->role); free(m->content); free(m->tcid);
        for (int j = 0; j < 8; j++) { free(m->id[j]); free(m->name[j]); free(m->args[j]); }
    }
    free(l->v);
}
static int is(const Msg *m, const char *role) { return m->role && !strcmp(m->role, role); }

/* --- JNI --- */
#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_dortanex_android_llm_LlamaNative_##name
#define M(h) ((Model *)(intptr_t)(h))

static char *bytes(JNIEnv *env, jbyteArray a) {
    jsize n = a ? (*env)->GetArrayLength(env, a) : 0;
    char *s = calloc(n + 1, 1);
    if (n) (*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)s);
    return s;
}
static jbyteArray out(JNIEnv *env, Buf *o) {
    jbyteArray a = (*env)->NewByteArray(env, o->n);
    if (a) (*env)->SetByteArrayRegion(env, a, 0, o->n, (const jbyte *)o->b);
    free(o->b); return a;
}
/* Parses the messages and renders the prompt as the model would read it: tools, then each turn. */
static char *prompt_of(JNIEnv *env, jbyteArray messagesJson, jbyteArray toolsJson, Msgs *l) {
    char *js = bytes(env, messagesJson), *tools = bytes(env, toolsJson);
    P s = {js};
    Buf o = {0};
    walk(&s, '[', msg_item, l);
    puts_(&o, tools);
    for (int i = 0; i < l->n; i++) {
        pf(&o, "\n<|%s|>\n", l->v[i].role ? l->v[i].role : "");
        puts_(&o, l->v[i].content);
        for (int j = 0; j < l->v[i].ncalls; j++) { puts_(&o, "\n<|call|> "); puts_(&o, l->v[i].name[j]); puts_(&o, " "); puts_(&o, l->v[i].args[j]); }
    }
    free(js); free(tools);
    return o.b;
}
static jbyteArray fail(JNIEnv *env, const char *error, int prompt) {
    Buf o = {0}; pf(&o, "{\"ok\":false,\"error\":\"%s\",\"prompt_tokens\":%d}", error, prompt); return out(env, &o);
}

JNI(jboolean, nativeIsSupported)(JNIEnv *env, jclass c) { return JNI_TRUE; }
JNI(void, nativeInitBackends)(JNIEnv *env, jclass c, jstring dir) {}
JNI(jlong, nativeLoad)(JNIEnv *env, jclass c, jstring path, jint nCtx, jint nBatch, jint nThreads) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    FILE *f = fopen(p, "rb");
    struct stat st;
    long size = f && !fstat(fileno(f), &st) && S_ISREG(st.st_mode) ? st.st_size : -1;
    Model *m = NULL;
    if (f) fclose(f);
    if (size > 0) *(m = calloc(1, sizeof(Model))) = (Model){nCtx, nThreads, 0, 0, size, strdup(p), NULL};
    (*env)->ReleaseStringUTFChars(env, path, p);
    return (jlong)(intptr_t)m;
}
JNI(void, nativeFree)(JNIEnv *env, jclass c, jlong h) { if (h) { free(M(h)->path); free(M(h)->cache); free(M(h)); } }
JNI(jint, nativeContextSize)(JNIEnv *env, jclass c, jlong h) { return h ? M(h)->n_ctx : 0; }
JNI(jstring, nativeInfo)(JNIEnv *env, jclass c, jlong h) {
    if (!h) return NULL;
    Model *m = M(h); char t[512];
    snprintf(t, sizeof t, "stand-in, not a model: %s (%ld bytes), ctx %d, %d threads", m->path, m->size, m->n_ctx, m->n_threads);
    return (*env)->NewStringUTF(env, t);
}
JNI(void, nativeCancel)(JNIEnv *env, jclass c, jlong h) { if (h) M(h)->cancel = 1; }
JNI(void, nativeResetCache)(JNIEnv *env, jclass c, jlong h) { if (h) { free(M(h)->cache); M(h)->cache = NULL; } }
JNI(jint, nativeCountTokens)(JNIEnv *env, jclass c, jlong h, jbyteArray text) {
    char *s = bytes(env, text); int n = words(s); free(s); return h ? n : -1;
}

JNI(jbyteArray, nativeGenerate)(JNIEnv *env, jclass c, jlong h, jbyteArray messagesJson, jbyteArray toolsJson,
                                jint maxTokens, jfloat temperature, jint topK, jfloat topP, jfloat repeatPenalty,
                                jobject sink) {
    if (!h) return fail(env, "MODEL_LOAD_FAILED", 0);
    Model *m = M(h);
    m->cancel = 0;
    double t0 = now_ms();
    Msgs l = {0};
    char *prompt = prompt_of(env, messagesJson, toolsJson, &l), *last = l.n ? l.v[l.n - 1].content : NULL;
    int n = l.n, pt = words(prompt), cached = common_words(m->cache, prompt), produced = 0;
    if (pt >= m->n_ctx) { free(prompt); free_msgs(&l); return fail(env, "CONTEXT_OVERFLOW", pt); }
    Buf ans = {0}, res = {0}, said = {0}, call = {0};
    put(&ans, "", 0); put(&said, "", 0);
    char *lines = n && is(&l.v[n - 1], "user") && last ? strdup(last) : NULL, *next = lines, *line, *q, *name;
    while (!call.b && (line = strsep(&next, "\n"))) {
        size_t k;
        for (q = line; isws(*q); q++);
        if (strncmp(q, "/tool", 5) || !isws(q[5])) continue;
        for (q += 5; isws(*q); q++);
        if (!(k = strcspn(name = q, WS))) continue;
        if (*(q += k)) *q++ = 0;
        while (isws(*q)) q++;
        for (k = strlen(q); k && isws(q[k - 1]); k--) q[k - 1] = 0;
        pf(&call, "\"tool_calls\":[{\"id\":\"call_%d\",\"type\":\"function\",\"function\":{\"name\":", ++m->calls);
        pesc(&call, name); puts_(&call, ",\"arguments\":"); pesc(&call, *q ? q : "{}"); puts_(&call, "}}]");
        produced = 1 + words(*q ? q : "{}");
    }
    free(lines);
    if (!call.b && n && is(&l.v[n - 1], "tool")) {
        const char *name = NULL, *id = l.v[n - 1].tcid;
        for (int i = n - 2; i >= 0 && !name; i--) /* the call it answers, else the latest call */
            for (int j = l.v[i].ncalls - 1; j >= 0 && !name; j--)
                if (l.v[i].id[j] && id && !strcmp(l.v[i].id[j], id)) name = l.v[i].name[j];
        for (int i = n - 2; i >= 0 && !name; i--) if (l.v[i].ncalls) name = l.v[i].name[l.v[i].ncalls - 1];
        size_t k = 0; int chars = 0;
        for (; last && last[k] && chars < 2000; k++) chars += ((unsigned char)last[k] & 0xC0) != 0x80;
        while (last && ((unsigned char)last[k] & 0xC0) == 0x80) k++; /* to the end of that character */
        puts_(&ans, "Outil "); puts_(&ans, name); puts_(&ans, " : "); put(&ans, last ? last : "", k);
    } else if (!call.b) {
        const char *user = ""; int mine = 0;
        for (int i = 0; i < n; i++) if (is(&l.v[i], "user")) { mine++; user = l.v[i].content ? l.v[i].content : ""; }
        puts_(&ans, "Vous avez dit : \xC2\xAB "); puts_(&ans, user);
        pf(&ans, " \xC2\xBB (%d messages, dont %d de vous)", n, mine);
    }
    free_msgs(&l);
    double t1 = now_ms();
    jmethodID onText = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sink), "onText", "([B)Z");
    const char *p = ans.b, *reason = call.b ? "tool_calls" : "stop", *error = NULL;
    while (*p) { /* chunk: spaces + a word */
        const char *q = p;
        while (isws(*q)) q++;
        q += strcspn(q, WS);
        if (maxTokens > 0 && produced >= maxTokens) { reason = "length"; break; }
        if (m->cancel) { error = "CANCELLED"; break; }
        jbyteArray chunk = (*env)->NewByteArray(env, q - p);
        if (!chunk) break;
        (*env)->SetByteArrayRegion(env, chunk, 0, q - p, (const jbyte *)p);
        jboolean more = (*env)->CallBooleanMethod(env, sink, onText, chunk);
        (*env)->DeleteLocalRef(env, chunk);
        if ((*env)->ExceptionCheck(env)) { free(ans.b); free(said.b); free(prompt); return NULL; }
        put(&said, p, q - p);
        produced += q > p && !isws(q[-1]);
        p = q;
        if (!more) { error = "CANCELLED"; break; }
        if (*p) nanosleep(&(struct timespec){0, 20000000}, NULL);
    }
    pf(&res, "{\"ok\":%s,\"error\":\"%s\",\"message\":{\"role\":\"assistant\",", error ? "false" : "true", error ? error : "");
    if (call.b) puts_(&res, call.b); else { puts_(&res, "\"content\":"); pesc(&res, said.b); }
    pf(&res, "},\"finish_reason\":\"%s\",\"prompt_tokens\":%d,\"cached_tokens\":%d,\"output_tokens\":%d,\"prompt_ms\":%.3f,"
             "\"generation_ms\":%.3f}", error ? "cancelled" : reason, pt, cached, produced, t1 - t0, now_ms() - t1);
    Buf kv = {prompt, strlen(prompt), strlen(prompt) + 1}; /* the cache holds what was read and said */
    put(&kv, said.b, said.n);
    free(m->cache); m->cache = kv.b; free(ans.b); free(said.b); free(call.b);
    return out(env, &res);
}

/* Prefill: restored from the state file at cachePath if it holds one, else saved there. */
#define STATE_HEADER "dortanex_llm stand-in state 1\n"
JNI(jbyteArray, nativeWarmup)(JNIEnv *env, jclass c, jlong h, jbyteArray messagesJson, jbyteArray toolsJson, jstring cachePath) {
    if (!h) return fail(env, "MODEL_LOAD_FAILED", 0);
    Model *m = M(h);
    double t0 = now_ms();
    Msgs l = {0};
    char *prompt = prompt_of(env, messagesJson, toolsJson, &l), t[4096];
    int pt = words(prompt), restored = 0, saved = 0;
    size_t k, hl = strlen(STATE_HEADER);
    free_msgs(&l);
    if (pt >= m->n_ctx) { free(prompt); return fail(env, "CONTEXT_OVERFLOW", pt); }
    const char *path = (*env)->GetStringUTFChars(env, cachePath, NULL);
    Buf st = {0};
    FILE *f = fopen(path, "rb");
    if (f) { while ((k = fread(t, 1, sizeof t, f)) > 0) put(&st, t, k); fclose(f); }
    if (st.n >= hl && !memcmp(st.b, STATE_HEADER, hl)) { free(m->cache); m->cache = strdup(st.b + hl); restored = 1; }
    int cached = common_words(m->cache, prompt);
    if (!restored && (f = fopen(path, "wb"))) { saved = fputs(STATE_HEADER, f) >= 0 && fputs(prompt, f) >= 0; saved = !fclose(f) && saved; }
    if (!restored) { free(m->cache); m->cache = prompt; prompt = NULL; }
    (*env)->ReleaseStringUTFChars(env, cachePath, path);
    free(st.b); free(prompt);
    Buf res = {0};
    pf(&res, "{\"ok\":true,\"restored\":%s,\"saved\":%s,\"prompt_tokens\":%d,\"cached_tokens\":%d,\"prompt_ms\":%.3f}",
       restored ? "true" : "false", saved ? "true" : "false", pt, cached, now_ms() - t0);
    return out(env, &res);
}
