/*
 * Stand-in for the native library ultinavilib behind net.evledex.ultinavi.util.JNIBridge (map
 * renderer, coordinate conversion, road search, routing graph, map matching, trip logger). The
 * real library is not part of this tree. This one draws nothing: the renderer calls keep the view
 * state and hand it back; search, routing and matching run on a plain text road file; the trip
 * logger writes text files. One mutex guards all state, so any thread may call it.
 *
 * Coordinates: x = longitude, y = latitude (WGS84 degrees). "mt" is spherical Mercator in metres
 * (EPSG:3857, conformal, y north). World positions are mt relative to the world origin, which is
 * the view centre when a map is (re)loaded.
 *
 * Road file (text, fields separated by blanks, '#' starts a comment line):
 *   ROADS 1                                       first line
 *   N <id> <lon> <lat>                            node, id > 0
 *   E <id> <from> <to> <class> <oneway> <shape> <name>
 *        edge, id > 0, between nodes <from> and <to>; class = routing class 1..22 (1 motorway ..
 *        22 path, the speed table of SbGeometry); oneway 1 = only from->to; shape = points
 *        between the ends, "lon,lat;lon,lat", or "-"; name = rest of the line, "-" = unnamed
 *   P <lon> <lat> <name>                          place: nearest regions and area search
 * The format has no POIs or buildings, so searches for those find nothing.
 * A map file handed in (surfaceCreate, switchMap) is the road file itself, a ".map" config whose
 * line "#ROADS=<file>" names it (relative to the config), or any file or folder holding such a
 * config.
 *
 * Trip log (.slg route trace, .sbdcur/.sbd data log), text, tab-separated:
 *   EVLOG 1  <kind>  <recordDate>  <uploaded 0/1>  <uploadDate>  [<label>]     dates in days
 *   <entryType> <lat> <lon> <date> <speed> <orient> <alt> <pDOP> <vehType> <roadCondition>
 *        <mainType> <subType> <direction> [<text>]
 *   entryType 0 = GPS point (location), 1 = POI, 2 = info point. The handle is a java.lang.Long.
 *
 * getCurrentValues fills as much of its array as fits: [0] centre lon, [1] centre lat, [2] zoom,
 * [3] loaded zoom (integer), [4] rotation (deg, clockwise, the bearing shown up), [5] tilt (deg,
 * 0 flat .. -60), [6] tilt fraction 0..1, [7] day mode 1/0, [8] width, [9] height (pixels).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <time.h>
#include <stdarg.h>
#include <unistd.h>
#include <sys/stat.h>

#define J(ret, name) JNIEXPORT ret JNICALL Java_net_evledex_ultinavi_util_JNIBridge_##name
#define PKG "net/evledex/ultinavi/"
#define R_EARTH 6378137.0
#define DEG (M_PI / 180.0)
#define SNAP_M 500.0       /* searchClosestRoad / searchMapRoadsInLatLon radius */
#define MATCH_M 50.0       /* RoadMatchProcess radius */
#define MAX_RESULTS 50
#define TURN_DEG 30.0      /* routing: a bearing change beyond this between edges is a turn */
#define TURN_S 20.0        /* its cost: 20 s (Shortest: 200 m), an avoided left/right one 10 times that */

static pthread_mutex_t mx = PTHREAD_MUTEX_INITIALIZER;
#define LOCK pthread_mutex_lock(&mx)
#define UNLOCK pthread_mutex_unlock(&mx)

static const double speeds[22] = {130, 120, 110, 100, 90, 50, 50, 40, 40, 30, 30, 30, 30,
                                  25, 25, 25, 20, 20, 10, 10, 10, 10};

/* ---------------------------------------------------------------- JNI helpers */
static jfieldID fid(JNIEnv *env, jobject o, const char *n, const char *s)
{
    jclass c = (*env)->GetObjectClass(env, o);
    jfieldID f = (*env)->GetFieldID(env, c, n, s);
    (*env)->DeleteLocalRef(env, c);
    return f;
}
#define SETD(o, n, v) (*env)->SetDoubleField(env, o, fid(env, o, n, "D"), (v))
#define SETI(o, n, v) (*env)->SetIntField(env, o, fid(env, o, n, "I"), (v))
#define SETB(o, n, v) (*env)->SetByteField(env, o, fid(env, o, n, "B"), (jbyte)(v))
#define SETF(o, n, v) (*env)->SetFloatField(env, o, fid(env, o, n, "F"), (v))
#define GETD(o, n) (*env)->GetDoubleField(env, o, fid(env, o, n, "D"))
#define GETI(o, n) (*env)->GetIntField(env, o, fid(env, o, n, "I"))
#define GETF(o, n) (*env)->GetFloatField(env, o, fid(env, o, n, "F"))

static void sets(JNIEnv *env, jobject o, const char *n, const char *v)
{
    jstring s = v ? (*env)->NewStringUTF(env, v) : NULL;
    (*env)->SetObjectField(env, o, fid(env, o, n, "Ljava/lang/String;"), s);
    if (s) (*env)->DeleteLocalRef(env, s);
}
static char *jstr(JNIEnv *env, jstring s) /* malloc'd copy or NULL */
{
    if (!s) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return r;
}
static jobject newobj(JNIEnv *env, const char *cls, const char *sig, ...)
{
    va_list a;
    jclass c = (*env)->FindClass(env, cls);
    va_start(a, sig);
    jobject o = (*env)->NewObjectV(env, c, (*env)->GetMethodID(env, c, "<init>", sig), a);
    va_end(a);
    (*env)->DeleteLocalRef(env, c);
    return o;
}
static jobjectArray newarr(JNIEnv *env, const char *cls, int n)
{
    jclass c = (*env)->FindClass(env, cls);
    jobjectArray a = (*env)->NewObjectArray(env, n, c, NULL);
    (*env)->DeleteLocalRef(env, c);
    return a;
}
static void put(JNIEnv *env, jobjectArray a, int i, jobject o)
{
    (*env)->SetObjectArrayElement(env, a, i, o);
    (*env)->DeleteLocalRef(env, o);
}

/* ---------------------------------------------------------------- geometry */
static void to_mt(double lon, double lat, double *x, double *y)
{
    if (lat > 85.05112878) lat = 85.05112878;
    if (lat < -85.05112878) lat = -85.05112878;
    *x = R_EARTH * lon * DEG;
    *y = R_EARTH * log(tan(M_PI / 4 + lat * DEG / 2));
}
static void to_wgs(double x, double y, double *lon, double *lat)
{
    *lon = x / R_EARTH / DEG;
    *lat = (2 * atan(exp(y / R_EARTH)) - M_PI / 2) / DEG;
}
static double dist_m(double lon1, double lat1, double lon2, double lat2) /* haversine */
{
    double a = pow(sin((lat2 - lat1) * DEG / 2), 2) +
               cos(lat1 * DEG) * cos(lat2 * DEG) * pow(sin((lon2 - lon1) * DEG / 2), 2);
    return 2 * R_EARTH * asin(sqrt(fmin(1, a)));
}
static double bearing(double lon1, double lat1, double lon2, double lat2) /* radians from north */
{
    double b = atan2((lon2 - lon1) * cos((lat1 + lat2) / 2 * DEG), lat2 - lat1);
    return b < 0 ? b + 2 * M_PI : b;
}
static int valid_pos(double lon, double lat) { return fabs(lon) <= 180 && fabs(lat) <= 90; }

/* ---------------------------------------------------------------- view state */
static struct {
    double lon, lat, zoom, rot, tilt, dens, ox, oy;
    int w, h, day, dirty;
    double self[5]; /* own position icon: lon, lat, bearing, duration, accuracy */
    char *files[3];
} V = {0, 0, 15, 0, 0, 1, 0, 0, 480, 800, 1, 1, {0}, {0}};

static double res_m(void) { return 156543.03392804097 / pow(2, V.zoom) / (V.dens > 0 ? V.dens : 1); }
static void clampview(void)
{
    V.zoom = fmin(22, fmax(1, V.zoom));
    V.tilt = fmin(0, fmax(-60, V.tilt));
    V.rot = fmod(fmod(V.rot, 360) + 360, 360);
    V.dirty = 1;
}
static void screen_to_mt(double sx, double sy, double *x, double *y)
{
    double r = res_m(), a = V.rot * DEG, cx, cy;
    double dx = (sx - V.w / 2.0) * r, dy = (V.h / 2.0 - sy) * r;
    to_mt(V.lon, V.lat, &cx, &cy);
    *x = cx + dx * cos(a) + dy * sin(a);
    *y = cy - dx * sin(a) + dy * cos(a);
}
static void mt_to_screen(double x, double y, double *sx, double *sy)
{
    double r = res_m(), a = V.rot * DEG, cx, cy;
    to_mt(V.lon, V.lat, &cx, &cy);
    double dx = x - cx, dy = y - cy;
    *sx = V.w / 2.0 + (dx * cos(a) - dy * sin(a)) / r;
    *sy = V.h / 2.0 - (dx * sin(a) + dy * cos(a)) / r;
}

/* ---------------------------------------------------------------- road data */
typedef struct { int id; double lon, lat; } Node;
typedef struct { int id, from, to, cls, oneway, name, np; double *pt, len; } Edge; /* from/to: node index */
typedef struct { double lon, lat; int name; } Place;
static struct {
    Node *n; Edge *e; Place *p; char **names;
    int nn, ne, np, nnames, *adj, *adjoff;
    double x0, y0, x1, y1; /* bounding box, degrees */
} M;

static void map_free(void)
{
    for (int i = 0; i < M.ne; i++) free(M.e[i].pt);
    for (int i = 0; i < M.nnames; i++) free(M.names[i]);
    free(M.n); free(M.e); free(M.p); free(M.names); free(M.adj); free(M.adjoff);
    memset(&M, 0, sizeof M);
}
static int cmp_node(const void *a, const void *b) { return ((const Node *)a)->id - ((const Node *)b)->id; }
static int cmp_edge(const void *a, const void *b) { return ((const Edge *)a)->id - ((const Edge *)b)->id; }
static int node_ix(int id)
{
    Node k = {id, 0, 0}, *f = M.n ? bsearch(&k, M.n, M.nn, sizeof(Node), cmp_node) : NULL;
    return f ? (int)(f - M.n) : -1;
}
static Edge *edge_by_id(int id)
{
    Edge k; k.id = id;
    return M.e ? bsearch(&k, M.e, M.ne, sizeof(Edge), cmp_edge) : NULL;
}
static int intern(const char *s)
{
    if (!strcmp(s, "-") || !*s) return -1;
    for (int i = 0; i < M.nnames; i++) if (!strcmp(M.names[i], s)) return i;
    M.names = realloc(M.names, (M.nnames + 1) * sizeof(char *));
    M.names[M.nnames] = strdup(s);
    return M.nnames++;
}
static char *rest(char *s) /* trimmed rest of a line */
{
    while (*s == ' ' || *s == '\t') s++;
    size_t l = strlen(s);
    while (l && strchr(" \t\r\n", s[l - 1])) s[--l] = 0;
    return s;
}

/* Parses a road file; 0 when the file is not one. Edge ends are node ids until resolved. */
static int parse_roads(const char *path)
{
    FILE *f = fopen(path, "r");
    char *ln = NULL, shape[65536];
    size_t cap = 0;
    int ok = 0, k;
    if (!f) return 0;
    if (getline(&ln, &cap, f) > 0 && !strncmp(ln, "ROADS", 5)) {
        map_free();
        ok = 1;
        while (getline(&ln, &cap, f) > 0) {
            double a, b;
            k = 0;
            if (ln[0] == 'N') {
                Node n;
                if (sscanf(ln + 1, "%d %lf %lf", &n.id, &n.lon, &n.lat) != 3) continue;
                M.n = realloc(M.n, (M.nn + 1) * sizeof(Node));
                M.n[M.nn++] = n;
            } else if (ln[0] == 'P' && sscanf(ln + 1, "%lf %lf %n", &a, &b, &k) >= 2 && k > 0) {
                int nm = intern(rest(ln + 1 + k));
                if (nm < 0) continue;
                M.p = realloc(M.p, (M.np + 1) * sizeof(Place));
                M.p[M.np++] = (Place){a, b, nm};
            } else if (ln[0] == 'E') {
                Edge e = {0};
                if (sscanf(ln + 1, "%d %d %d %d %d %65535s %n", &e.id, &e.from, &e.to, &e.cls,
                           &e.oneway, shape, &k) < 6) continue;
                e.name = k > 0 ? intern(rest(ln + 1 + k)) : -1;
                e.pt = malloc(4 * sizeof(double)); /* ends are filled in after loading */
                e.np = 1;
                for (char *s = strcmp(shape, "-") ? strtok(shape, ";") : NULL; s; s = strtok(NULL, ";"))
                    if (sscanf(s, "%lf,%lf", &a, &b) == 2) {
                        e.pt = realloc(e.pt, (e.np + 2) * 2 * sizeof(double));
                        e.pt[2 * e.np] = a;
                        e.pt[2 * e.np++ + 1] = b;
                    }
                e.np++;
                M.e = realloc(M.e, (M.ne + 1) * sizeof(Edge));
                M.e[M.ne++] = e;
            }
        }
    }
    free(ln);
    fclose(f);
    if (!ok) return 0;
    qsort(M.n, M.nn, sizeof(Node), cmp_node);
    qsort(M.e, M.ne, sizeof(Edge), cmp_edge);
    int m = 0; /* drop edges whose nodes are missing, resolve ids to indices, measure */
    for (int i = 0; i < M.ne; i++) {
        Edge e = M.e[i];
        e.from = node_ix(e.from);
        e.to = node_ix(e.to);
        if (e.from < 0 || e.to < 0 || e.cls < 1 || e.cls > 22) { free(e.pt); continue; }
        e.pt[0] = M.n[e.from].lon; e.pt[1] = M.n[e.from].lat;
        e.pt[2 * e.np - 2] = M.n[e.to].lon; e.pt[2 * e.np - 1] = M.n[e.to].lat;
        e.len = 0;
        for (int j = 1; j < e.np; j++) e.len += dist_m(e.pt[2 * j - 2], e.pt[2 * j - 1], e.pt[2 * j], e.pt[2 * j + 1]);
        M.e[m++] = e;
    }
    M.ne = m;
    M.adjoff = calloc(M.nn + 2, sizeof(int)); /* outgoing edges: +(i+1) forward, -(i+1) backward */
    M.adj = malloc((2 * M.ne + 1) * sizeof(int));
    for (int i = 0; i < M.ne; i++) {
        M.adjoff[M.e[i].from + 2]++;
        if (!M.e[i].oneway) M.adjoff[M.e[i].to + 2]++;
    }
    for (int i = 2; i < M.nn + 2; i++) M.adjoff[i] += M.adjoff[i - 1];
    for (int i = 0; i < M.ne; i++) {
        M.adj[M.adjoff[M.e[i].from + 1]++] = i + 1;
        if (!M.e[i].oneway) M.adj[M.adjoff[M.e[i].to + 1]++] = -(i + 1);
    }
    M.x0 = M.y0 = 1e9; M.x1 = M.y1 = -1e9;
    for (int i = 0; i < M.nn; i++) {
        M.x0 = fmin(M.x0, M.n[i].lon); M.x1 = fmax(M.x1, M.n[i].lon);
        M.y0 = fmin(M.y0, M.n[i].lat); M.y1 = fmax(M.y1, M.n[i].lat);
    }
    return 1;
}

/* Finds the road file for a map path (see the top of the file) and loads it. */
static int load_map(const char *path)
{
    char dir[4096], cfg[4096] = "", line[4096];
    struct stat st;
    if (!path || !*path || stat(path, &st)) return 0;
    if (!S_ISDIR(st.st_mode) && parse_roads(path)) return 1;
    snprintf(dir, sizeof dir, "%s", path);
    size_t l = strlen(path);
    if (l > 4 && !strcmp(path + l - 4, ".map")) snprintf(cfg, sizeof cfg, "%s", path);
    if (!S_ISDIR(st.st_mode)) { char *s = strrchr(dir, '/'); if (s) *s = 0; else strcpy(dir, "."); }
    if (!*cfg) {
        DIR *d = opendir(dir);
        struct dirent *de;
        while (d && (de = readdir(d)))
            if ((l = strlen(de->d_name)) > 4 && !strcmp(de->d_name + l - 4, ".map")) {
                snprintf(cfg, sizeof cfg, "%s/%s", dir, de->d_name);
                break;
            }
        if (d) closedir(d);
    }
    FILE *f = *cfg ? fopen(cfg, "r") : NULL;
    int ok = 0;
    while (f && !ok && fgets(line, sizeof line, f))
        if (!strncmp(line, "#ROADS=", 7)) {
            char *s = strrchr(cfg, '/'), p[8300];
            if (s) s[1] = 0; else cfg[0] = 0;
            snprintf(p, sizeof p, "%s%s", line[7] == '/' ? "" : cfg, rest(line + 7));
            ok = parse_roads(p);
        }
    if (f) fclose(f);
    return ok;
}

/* Closest point of edge e to (lon, lat): returns metres, sets the point, its segment
 * and the metres from the edge's start to the point. */
static double edge_closest(const Edge *e, double lon, double lat, double *plon, double *plat, int *seg, double *along)
{
    double best = 1e18, k = cos(lat * DEG), acc = 0;
    for (int j = 0; j + 1 < e->np; j++) {
        const double *a = e->pt + 2 * j, *b = a + 2;
        double ax = (a[0] - lon) * k, ay = a[1] - lat, dx = (b[0] - a[0]) * k, dy = b[1] - a[1];
        double t = (dx || dy) ? -(ax * dx + ay * dy) / (dx * dx + dy * dy) : 0;
        t = fmin(1, fmax(0, t));
        double qx = a[0] + t * (b[0] - a[0]), qy = a[1] + t * (b[1] - a[1]), d = dist_m(lon, lat, qx, qy);
        double sl = dist_m(a[0], a[1], b[0], b[1]);
        if (d < best) { best = d; *plon = qx; *plat = qy; *seg = j; *along = acc + t * sl; }
        acc += sl;
    }
    return best;
}
static int closest_edge(double lon, double lat, double maxd, double *plon, double *plat, int *seg, double *along)
{
    int bi = -1;
    double bd = maxd, x, y, al;
    int s;
    for (int i = 0; i < M.ne; i++) {
        double d = edge_closest(&M.e[i], lon, lat, &x, &y, &s, &al);
        if (d <= bd) { bd = d; bi = i; *plon = x; *plat = y; *seg = s; *along = al; }
    }
    return bi;
}
static void edge_mid(const Edge *e, double *lon, double *lat)
{
    double half = e->len / 2, acc = 0;
    for (int j = 0; j + 1 < e->np; j++) {
        const double *a = e->pt + 2 * j, *b = a + 2;
        double sl = dist_m(a[0], a[1], b[0], b[1]);
        if (acc + sl >= half || j + 2 == e->np) {
            double t = sl > 0 ? fmin(1, (half - acc) / sl) : 0;
            *lon = a[0] + t * (b[0] - a[0]);
            *lat = a[1] + t * (b[1] - a[1]);
            return;
        }
        acc += sl;
    }
    *lon = e->pt[0]; *lat = e->pt[1];
}
static void nearest_places(double lon, double lat, int *p1, double *d1, int *p2, double *d2)
{
    *p1 = *p2 = -1; *d1 = *d2 = 0;
    for (int i = 0; i < M.np; i++) {
        double d = dist_m(lon, lat, M.p[i].lon, M.p[i].lat);
        if (*p1 < 0 || d < *d1) { *p2 = *p1; *d2 = *d1; *p1 = i; *d1 = d; }
        else if (*p2 < 0 || d < *d2) { *p2 = i; *d2 = d; }
    }
}
/* Predicted traffic from setRoutingTrafficData (RoutingSegmentInfo, ID = edge id): load index and
 * average speed (km/h) forward and reverse (travelled to -> from); an index < 0: none that way. */
typedef struct { int id, tli, rtli; double as, ras; } Traffic;
static Traffic *T;
static int nt;

/* Routing weight of e travelled forward or not: mode 1 (Shortest) its length, else (Fastest) its
 * time at the predicted speed for that way where one is given, else at its class's speed. */
static double weight(const Edge *e, int fwd, int mode)
{
    double v = speeds[e->cls - 1];
    for (int i = 0; i < nt; i++)
        if (T[i].id == e->id && (fwd ? T[i].tli : T[i].rtli) >= 0) v = fwd ? T[i].as : T[i].ras;
    return mode == 1 ? e->len : e->len / v;
}
/* Node an adjacency slot leads to. */
static int slot_head(int k)
{
    Edge *e = &M.e[abs(M.adj[k]) - 1];
    return M.adj[k] > 0 ? e->to : e->from;
}
/* Bearing of the first (last = 0) or last segment of e as travelled. */
static double end_bearing(const Edge *e, int fwd, int last)
{
    const double *p = e->pt + 2 * (fwd == last ? e->np - 2 : 0);
    return fwd ? bearing(p[0], p[1], p[2], p[3]) : bearing(p[2], p[3], p[0], p[1]);
}
/* Cost of passing from slot k to slot l under UserSettings.DijkstraDirectedTurnsPenaltyMode
 * turns (1 AvoidTurns, 2 AvoidTurnsAndNoLefts, 3 AvoidTurnsAndNoRights); a U-turn is a left. */
static double turn_cost(int k, int l, int mode, int turns)
{
    const Edge *a = &M.e[abs(M.adj[k]) - 1], *b = &M.e[abs(M.adj[l]) - 1];
    double t = fmod(end_bearing(b, M.adj[l] > 0, 0) - end_bearing(a, M.adj[k] > 0, 1) + 3 * M_PI, 2 * M_PI) - M_PI;
    if (fabs(t) <= TURN_DEG * DEG) return 0;
    return (mode == 1 ? TURN_S * 10 : TURN_S / 3.6) * ((turns == 2 && t < 0) || (turns == 3 && t > 0) ? 10 : 1);
}

/* Node a pin on edge e at 'along' metres routes from: the end it can drive to, else the nearer. */
static int pin_node(const Edge *e, double along)
{
    return M.n[(e->oneway || along >= e->len / 2) ? e->to : e->from].id;
}

/* ---------------------------------------------------------------- search results */
typedef struct { int edge, place; double lon, lat, d; } Hit;
static double ref_lon, ref_lat;
static int ref_ok;
static int cmp_hit(const void *a, const void *b)
{
    const Hit *x = a, *y = b;
    if (ref_ok && x->d != y->d) return x->d < y->d ? -1 : 1;
    const char *s = x->edge >= 0 ? (M.e[x->edge].name >= 0 ? M.names[M.e[x->edge].name] : "") : M.names[M.p[x->place].name];
    const char *t = y->edge >= 0 ? (M.e[y->edge].name >= 0 ? M.names[M.e[y->edge].name] : "") : M.names[M.p[y->place].name];
    return strcasecmp(s, t);
}
static jobjectArray make_items(JNIEnv *env, Hit *h, int n)
{
    if (n <= 0) return NULL;
    qsort(h, n, sizeof(Hit), cmp_hit);
    if (n > MAX_RESULTS) n = MAX_RESULTS;
    jobjectArray a = newarr(env, PKG "datamodels/RoadResultItem", n);
    for (int i = 0; i < n; i++) {
        int p1, p2, node = -1, eid = -1, s, type = 1;
        double d1, d2, x, y, al = 0;
        const char *title;
        if (h[i].edge >= 0) {
            Edge *e = &M.e[h[i].edge];
            title = e->name >= 0 ? M.names[e->name] : NULL;
            edge_closest(e, h[i].lon, h[i].lat, &x, &y, &s, &al);
        } else { /* a place: its nearest road is where a pin on it routes from */
            title = M.names[M.p[h[i].place].name];
            type = 8;
            h[i].edge = closest_edge(h[i].lon, h[i].lat, 1e18, &x, &y, &s, &al);
        }
        if (h[i].edge >= 0) { node = pin_node(&M.e[h[i].edge], al); eid = M.e[h[i].edge].id; }
        nearest_places(h[i].lon, h[i].lat, &p1, &d1, &p2, &d2);
        jstring t = title ? (*env)->NewStringUTF(env, title) : NULL;
        jstring r1 = p1 >= 0 ? (*env)->NewStringUTF(env, M.names[M.p[p1].name]) : NULL;
        jstring r2 = p2 >= 0 ? (*env)->NewStringUTF(env, M.names[M.p[p2].name]) : NULL;
        put(env, a, i, newobj(env, PKG "datamodels/RoadResultItem",
                              "(Ljava/lang/String;DDLjava/lang/String;DLjava/lang/String;DDDIIII)V",
                              t, ref_ok ? h[i].d : 0.0,
                              ref_ok ? bearing(ref_lon, ref_lat, h[i].lon, h[i].lat) : 0.0,
                              r1, d1, r2, d2, h[i].lon, h[i].lat, node, eid, type, 0));
        if (t) (*env)->DeleteLocalRef(env, t);
        if (r1) (*env)->DeleteLocalRef(env, r1);
        if (r2) (*env)->DeleteLocalRef(env, r2);
    }
    return a;
}

/* Road search. term: name part (case-insensitive, NULL/empty = any); area: part of the nearest
 * place's name; box: only what lies in the visible area around (clon, clat) at zoom; typeMask:
 * MapSearchTypes bits (1 roads, 8 localities); near: only roads within SNAP_M of (nlon, nlat),
 * placed at their closest point. One result per road name, nearest first. */
static jobjectArray search(JNIEnv *env, const char *term, const char *area, int box, double glon,
                           double glat, double clon, double clat, int zoom, int mask, int near,
                           double nlon, double nlat)
{
    double bx0 = 0, by0 = 0, bx1 = 0, by1 = 0, al;
    int s;
    if (!M.ne) return NULL;
    if (term && !*term) term = NULL;
    if (area && !*area) area = NULL;
    ref_ok = 1;
    if (near) ref_lon = nlon, ref_lat = nlat;
    else if (valid_pos(glon, glat)) ref_lon = glon, ref_lat = glat;
    else if (valid_pos(clon, clat)) ref_lon = clon, ref_lat = clat;
    else ref_ok = 0;
    if (box && valid_pos(clon, clat) && zoom > 0 && zoom <= 22) {
        double cx, cy, half = 156543.03392804097 / pow(2, zoom) / (V.dens > 0 ? V.dens : 1) * hypot(V.w, V.h) / 2;
        to_mt(clon, clat, &cx, &cy);
        to_wgs(cx - half, cy - half, &bx0, &by0);
        to_wgs(cx + half, cy + half, &bx1, &by1);
    } else box = 0;
    Hit *h = malloc((M.ne + M.np + 1) * sizeof(Hit));
    int n = 0;
    for (int i = 0; (mask & 1) && i < M.ne; i++) {
        Edge *e = &M.e[i];
        const char *nm = e->name >= 0 ? M.names[e->name] : NULL;
        if (term && (!nm || !strcasestr(nm, term))) continue;
        Hit c = {i, -1, 0, 0, 0};
        if (near) {
            if (edge_closest(e, nlon, nlat, &c.lon, &c.lat, &s, &al) > SNAP_M) continue;
        } else edge_mid(e, &c.lon, &c.lat);
        if (box && (c.lon < bx0 || c.lon > bx1 || c.lat < by0 || c.lat > by1)) continue;
        if (area) {
            int p1, p2; double d1, d2;
            nearest_places(c.lon, c.lat, &p1, &d1, &p2, &d2);
            if (p1 < 0 || !strcasestr(M.names[M.p[p1].name], area)) continue;
        }
        c.d = ref_ok ? dist_m(ref_lon, ref_lat, c.lon, c.lat) : 0;
        int j = 0; /* one hit per name: keep the nearest edge */
        while (j < n && !(h[j].edge >= 0 && e->name >= 0 && M.e[h[j].edge].name == e->name)) j++;
        if (j == n) h[n++] = c;
        else if (c.d < h[j].d) h[j] = c;
    }
    for (int i = 0; (mask & 8) && !near && i < M.np; i++) {
        const char *nm = M.names[M.p[i].name];
        if (term && !strcasestr(nm, term)) continue;
        if (area && !strcasestr(nm, area)) continue;
        if (box && (M.p[i].lon < bx0 || M.p[i].lon > bx1 || M.p[i].lat < by0 || M.p[i].lat > by1)) continue;
        h[n++] = (Hit){-1, i, M.p[i].lon, M.p[i].lat, ref_ok ? dist_m(ref_lon, ref_lat, M.p[i].lon, M.p[i].lat) : 0};
    }
    jobjectArray r = make_items(env, h, n);
    free(h);
    return r;
}

/* Edge points in travel direction, and the readEdgePointsResult fields. */
static jobjectArray edge_out(JNIEnv *env, const Edge *e, int fwd, jobject out)
{
    jobjectArray a = newarr(env, PKG "datamodels/stMapPoint", e ? e->np : 0);
    if (!e) return a;
    for (int j = 0; j < e->np; j++) {
        const double *p = e->pt + 2 * (fwd ? j : e->np - 1 - j);
        put(env, a, j, newobj(env, PKG "datamodels/stMapPoint", "(DD)V", p[0], p[1]));
    }
    if (out) {
        SETI(out, "edgeNodeFrom", M.n[fwd ? e->from : e->to].id);
        SETI(out, "edgeNodeTo", M.n[fwd ? e->to : e->from].id);
        SETI(out, "edgeWayID", fwd ? e->id : -e->id);
        SETI(out, "edgeWeight", (int)lround(e->len));
        SETB(out, "edgeFlags", (e->oneway ? 1 : 0) | (fwd ? 0 : 2));
        SETB(out, "edgeRoutingClass", e->cls);
        SETD(out, "totalDistance", e->len);
        SETI(out, "edgeID", e->id);
        SETI(out, "labelId", e->name);
        sets(env, out, "label", e->name >= 0 ? M.names[e->name] : NULL);
    }
    return a;
}

/* ---------------------------------------------------------------- trip logger */
typedef struct { char *path, *kind, *label; double rec, up; int uploaded, dirty; } Log;
static Log **logs;
static int nlogs;

static double days_now(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    return (ts.tv_sec + ts.tv_nsec / 1e9) / 86400.0 + 25567.5;
}
static Log *log_of(JNIEnv *env, jobject h)
{
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    jlong id = h && (*env)->IsInstanceOf(env, h, c) ? (*env)->GetLongField(env, h, (*env)->GetFieldID(env, c, "value", "J")) : 0;
    (*env)->DeleteLocalRef(env, c);
    return id > 0 && id <= nlogs ? logs[id - 1] : NULL;
}
static jobject log_new(JNIEnv *env, Log *l)
{
    logs = realloc(logs, (nlogs + 1) * sizeof(Log *));
    logs[nlogs++] = l;
    jclass c = (*env)->FindClass(env, "java/lang/Long");
    jobject o = (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(J)Ljava/lang/Long;"), (jlong)nlogs);
    (*env)->DeleteLocalRef(env, c);
    return o;
}
static void clean(char *s) { for (; s && *s; s++) if (*s == '\t' || *s == '\n' || *s == '\r') *s = ' '; }
static void header(FILE *f, Log *l)
{
    fprintf(f, "EVLOG 1\t%s\t%.17g\t%d\t%.17g", l->kind, l->rec, l->uploaded, l->up);
    if (l->label) fprintf(f, "\t%s", l->label);
    fputc('\n', f);
}
/* Rewrites the header line and keeps the points. */
static void write_header(Log *l)
{
    FILE *f = fopen(l->path, "r");
    char *body = NULL, *ln = NULL;
    if (!f) return; /* deleted: not brought back */
    size_t bl = 0, cap = 0;
    FILE *m = open_memstream(&body, &bl);
    ssize_t r;
    for (int first = 1; (r = getline(&ln, &cap, f)) > 0; first = 0)
        if (!(first && !strncmp(ln, "EVLOG", 5))) fwrite(ln, 1, r, m);
    fclose(f);
    fclose(m);
    if ((f = fopen(l->path, "w"))) {
        header(f, l);
        fwrite(body, 1, bl, f);
        fclose(f);
    }
    free(body); free(ln);
    l->dirty = 0;
}
static void write_point(FILE *f, JNIEnv *env, jobject p, int type, int vt, int rc, int mt, int st, int dir, const char *text)
{
    fprintf(f, "%d\t%.17g\t%.17g\t%.17g\t%d\t%d\t%d\t%.17g\t%d\t%d\t%d\t%d\t%d", type, GETD(p, "lat"),
            GETD(p, "lon"), GETD(p, "date"), GETI(p, "speed"), GETI(p, "orient"), GETI(p, "Alt"),
            GETD(p, "pDOP"), vt, rc, mt, st, dir);
    if (text) { char *t = strdup(text); clean(t); fprintf(f, "\t%s", t); free(t); }
    fputc('\n', f);
}
static void append_point(JNIEnv *env, jobject h, jobject p, int type, int mt, int st, int dir, jstring text)
{
    Log *l = log_of(env, h);
    FILE *f = l && p && !access(l->path, F_OK) ? fopen(l->path, "a") : NULL;
    if (!f) return;
    char *t = jstr(env, text);
    write_point(f, env, p, type, GETI(p, "vehType"), GETI(p, "roadCondition"), mt, st, dir, t);
    free(t);
    fclose(f);
}
typedef struct { int type, speed, orient, alt, vt, rc, mt, st, dir; double lat, lon, date, pdop; char *text; } Entry;
/* Reads the points of a log file; returns the count, *out malloc'd. */
static int read_points(const char *path, Entry **out, int only_gps)
{
    FILE *f = path ? fopen(path, "r") : NULL;
    char *ln = NULL;
    size_t cap = 0;
    int n = 0;
    *out = NULL;
    while (f && getline(&ln, &cap, f) > 0) {
        Entry e = {0};
        char *s = ln, *tok[14];
        int k = 0;
        ln[strcspn(ln, "\r\n")] = 0;
        while (k < 14 && (tok[k] = strsep(&s, "\t"))) k++;
        if (k < 13 || !strncmp(ln, "EVLOG", 5)) continue;
        e.type = atoi(tok[0]); e.lat = atof(tok[1]); e.lon = atof(tok[2]); e.date = atof(tok[3]);
        e.speed = atoi(tok[4]); e.orient = atoi(tok[5]); e.alt = atoi(tok[6]); e.pdop = atof(tok[7]);
        e.vt = atoi(tok[8]); e.rc = atoi(tok[9]); e.mt = atoi(tok[10]); e.st = atoi(tok[11]);
        e.dir = atoi(tok[12]); e.text = k > 13 ? strdup(tok[13]) : NULL;
        if (only_gps && e.type != 0) { free(e.text); continue; }
        *out = realloc(*out, (n + 1) * sizeof(Entry));
        (*out)[n++] = e;
    }
    if (f) fclose(f);
    free(ln);
    return n;
}
static void free_points(Entry *e, int n) { for (int i = 0; i < n; i++) free(e[i].text); free(e); }

/* ================================================================ natives: view */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return JNI_VERSION_1_6; }

J(void, surfaceCreate)(JNIEnv *env, jclass c, jobject am, jdouble dens, jint w, jint h, jstring dataDir,
                       jstring cacheDir, jstring mapFile, jobject center, jfloat zoom)
{
    char *f = jstr(env, mapFile);
    LOCK;
    V.dens = dens > 0 ? dens : 1;
    if (w > 0) V.w = w;
    if (h > 0) V.h = h;
    if (center) { V.lon = GETD(center, "x"); V.lat = GETD(center, "y"); }
    V.zoom = zoom;
    clampview();
    if (!load_map(f)) map_free();
    free(V.files[0]); V.files[0] = f;
    to_mt(V.lon, V.lat, &V.ox, &V.oy);
    UNLOCK;
}
J(void, surfaceChange)(JNIEnv *env, jclass c, jint w, jint h)
{
    LOCK; if (w > 0) V.w = w; if (h > 0) V.h = h; V.dirty = 1; UNLOCK;
}
J(jboolean, drawFrame)(JNIEnv *env, jclass c, jboolean force)
{
    LOCK; jboolean r = force || V.dirty; V.dirty = 0; UNLOCK;
    return r;
}
J(void, surfacePaused)(JNIEnv *env, jclass c) {}
J(void, panBy)(JNIEnv *env, jclass c, jdouble dx, jdouble dy, jobject out)
{
    double x, y;
    LOCK;
    screen_to_mt(V.w / 2.0 + dx, V.h / 2.0 + dy, &x, &y);
    to_wgs(x, y, &V.lon, &V.lat);
    V.dirty = 1;
    if (out) { SETD(out, "x", V.lon); SETD(out, "y", V.lat); }
    UNLOCK;
}
J(void, panTo)(JNIEnv *env, jclass c, jdouble lon, jdouble lat)
{
    LOCK; V.lon = lon; V.lat = lat; V.dirty = 1; UNLOCK;
}
/* Animations end at once: the camera is where the call leaves it. */
J(void, panToAnimated)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jfloat rot, jfloat secs)
{
    LOCK; V.lon = lon; V.lat = lat; V.rot = rot; clampview(); UNLOCK;
}
J(void, selfIconToAnimated)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jfloat b, jfloat secs, jfloat acc)
{
    LOCK; V.self[0] = lon; V.self[1] = lat; V.self[2] = b; V.self[3] = secs; V.self[4] = acc; V.dirty = 1; UNLOCK;
}
J(void, stopPanAnimation)(JNIEnv *env, jclass c) {}
/* Zoom in levels (1..22): zoomBy adds its argument, zoomIn/zoomOut one level; all return the zoom. */
J(jfloat, zoomBy)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.zoom += v; clampview(); float z = V.zoom; UNLOCK; return z; }
J(jfloat, zoomIn)(JNIEnv *env, jclass c) { LOCK; V.zoom += 1; clampview(); float z = V.zoom; UNLOCK; return z; }
J(jfloat, zoomOut)(JNIEnv *env, jclass c) { LOCK; V.zoom -= 1; clampview(); float z = V.zoom; UNLOCK; return z; }
J(void, setZoom)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.zoom = v; clampview(); UNLOCK; }
J(void, rotateBy)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.rot += v; clampview(); UNLOCK; }
J(void, rotateTo)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.rot = v; clampview(); UNLOCK; }
J(void, tiltBy)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.tilt += v; clampview(); UNLOCK; }
J(void, setTilt)(JNIEnv *env, jclass c, jfloat v) { LOCK; V.tilt = v; clampview(); UNLOCK; }
J(void, setDayMode)(JNIEnv *env, jclass c, jboolean d) { LOCK; V.day = d; V.dirty = 1; UNLOCK; }
J(void, redrawMap)(JNIEnv *env, jclass c) { LOCK; V.dirty = 1; UNLOCK; }
/* Overlays (trace, routes, icons, traffic) are drawn from the Java objects; nothing to keep. */
J(void, setTrace)(JNIEnv *env, jclass c, jobject t) { LOCK; V.dirty = 1; UNLOCK; }
J(void, setRoutes)(JNIEnv *env, jclass c, jobject r) { LOCK; V.dirty = 1; UNLOCK; }
J(void, updateFrame)(JNIEnv *env, jclass c, jobject p) { LOCK; V.dirty = 1; UNLOCK; }
J(void, updateLocalTrafficData)(JNIEnv *env, jclass c, jobject m) { LOCK; V.dirty = 1; UNLOCK; }
/* Keeps the ArrayList<RoutingSegmentInfo> for routing (weight()); null clears it. */
J(void, setRoutingTrafficData)(JNIEnv *env, jclass c, jobject l)
{
    jclass lc = l ? (*env)->GetObjectClass(env, l) : NULL;
    int n = l ? (*env)->CallIntMethod(env, l, (*env)->GetMethodID(env, lc, "size", "()I")) : 0;
    LOCK;
    T = realloc(T, (n + 1) * sizeof(Traffic));
    nt = n;
    for (int i = 0; i < n; i++) {
        jobject o = (*env)->CallObjectMethod(env, l, (*env)->GetMethodID(env, lc, "get", "(I)Ljava/lang/Object;"), i);
        T[i] = (Traffic){GETI(o, "ID"), GETI(o, "TrafficLoadIndex"), GETI(o, "ReverseTrafficLoadIndex"),
                         GETD(o, "AverageSpeed"), GETD(o, "ReverseAverageSpeed")};
        (*env)->DeleteLocalRef(env, o);
    }
    V.dirty = 1;
    UNLOCK;
    if (lc) (*env)->DeleteLocalRef(env, lc);
}
J(void, getGLProgramsCompilationResults)(JNIEnv *env, jclass c, jobject col) {} /* no shaders, no failures */
J(void, switchMap)(JNIEnv *env, jclass c, jstring a, jstring b, jstring r)
{
    char *f[3] = {jstr(env, a), jstr(env, b), jstr(env, r)};
    LOCK;
    if (!load_map(f[2]) && !load_map(f[1]) && !load_map(f[0])) map_free();
    for (int i = 0; i < 3; i++) { free(V.files[i]); V.files[i] = f[i]; }
    to_mt(V.lon, V.lat, &V.ox, &V.oy);
    V.dirty = 1;
    UNLOCK;
}
J(void, getCurrentValues)(JNIEnv *env, jclass c, jfloatArray ar)
{
    if (!ar) return;
    LOCK;
    float v[10] = {V.lon, V.lat, V.zoom, floor(V.zoom), V.rot, V.tilt, -V.tilt / 60, V.day, V.w, V.h};
    UNLOCK;
    jsize n = (*env)->GetArrayLength(env, ar);
    (*env)->SetFloatArrayRegion(env, ar, 0, n < 10 ? n : 10, v);
}

/* ================================================================ natives: coordinates */
J(void, wgs2mt)(JNIEnv *env, jclass c, jobject in, jobject out)
{
    double x, y;
    if (!in || !out) return;
    to_mt(GETD(in, "x"), GETD(in, "y"), &x, &y);
    SETD(out, "x", x); SETD(out, "y", y);
}
J(void, mt2wgs)(JNIEnv *env, jclass c, jobject in, jobject out)
{
    double x, y;
    if (!in || !out) return;
    to_wgs(GETD(in, "x"), GETD(in, "y"), &x, &y);
    SETD(out, "x", x); SETD(out, "y", y);
}
/* map (lon, lat) -> world (mt from the world origin) */
J(void, computeGlobalWorldPosition)(JNIEnv *env, jclass c, jobject in, jobject out)
{
    double x, y;
    if (!in || !out) return;
    to_mt(GETF(in, "X"), GETF(in, "Y"), &x, &y);
    LOCK; x -= V.ox; y -= V.oy; UNLOCK;
    SETF(out, "X", x); SETF(out, "Y", y);
}
/* world -> screen pixels */
J(void, computeGlobalProjection)(JNIEnv *env, jclass c, jobject in, jobject out)
{
    double x, y;
    if (!in || !out) return;
    LOCK; mt_to_screen(GETF(in, "X") + V.ox, GETF(in, "Y") + V.oy, &x, &y); UNLOCK;
    SETF(out, "X", x); SETF(out, "Y", y);
}
/* screen pixels -> map (lon, lat) */
J(void, computeMapPositionFromScreen)(JNIEnv *env, jclass c, jobject in, jobject out)
{
    double x, y, lon, lat;
    if (!in || !out) return;
    LOCK; screen_to_mt(GETF(in, "X"), GETF(in, "Y"), &x, &y); UNLOCK;
    to_wgs(x, y, &lon, &lat);
    SETF(out, "X", lon); SETF(out, "Y", lat);
}

/* ================================================================ natives: roads */
J(jint, checkPointBelongsToMap)(JNIEnv *env, jclass c, jdouble lat, jdouble lon)
{
    LOCK;
    double m = SNAP_M / 111320.0;
    int r = M.nn && lon >= M.x0 - m && lon <= M.x1 + m && lat >= M.y0 - m && lat <= M.y1 + m;
    UNLOCK;
    return r;
}
/* Callers pass (term, area, onlyVisible, gpsLon, gpsLat, centerLon, centerLat, zoom, typeMask, poiType). */
J(jobjectArray, searchMapRoads)(JNIEnv *env, jclass c, jstring term, jstring area, jboolean vis, jdouble glon,
                                jdouble glat, jdouble clon, jdouble clat, jint zoom, jint mask, jint poi)
{
    char *t = jstr(env, term), *a = jstr(env, area);
    LOCK;
    jobjectArray r = search(env, t, a, vis, glon, glat, clon, clat, zoom, mask, 0, 0, 0);
    UNLOCK;
    free(t); free(a);
    return r;
}
J(jobjectArray, searchMapRoadsInLatLon)(JNIEnv *env, jclass c, jdouble lat, jdouble lon, jboolean vis, jdouble glon,
                                        jdouble glat, jdouble clon, jdouble clat, jint zoom, jint mask, jint poi)
{
    LOCK;
    jobjectArray r = search(env, NULL, NULL, vis, glon, glat, clon, clat, zoom, mask | 1, 1, lon, lat);
    UNLOCK;
    return r;
}
/* Callers pass (lon, lat, gpsLon, gpsLat); one item on the closest road, or null. */
J(jobjectArray, searchClosestRoad)(JNIEnv *env, jclass c, jdouble lon, jdouble lat, jdouble glon, jdouble glat)
{
    double x, y, al;
    int s;
    LOCK;
    int i = closest_edge(lon, lat, SNAP_M, &x, &y, &s, &al);
    ref_ok = valid_pos(glon, glat); ref_lon = glon; ref_lat = glat;
    Hit h = {i, -1, x, y, ref_ok ? dist_m(glon, glat, x, y) : 0};
    jobjectArray r = i >= 0 ? make_items(env, &h, 1) : NULL;
    UNLOCK;
    return r;
}
/* Callers pass (fromNode, toNode): the shortest edge drivable from one to the other. */
J(jobjectArray, readEdgePoints)(JNIEnv *env, jclass c, jint from, jint to, jobject out)
{
    LOCK;
    int a = node_ix(from), fwd = 1;
    Edge *best = NULL;
    for (int k = a >= 0 ? M.adjoff[a] : 0; a >= 0 && k < M.adjoff[a + 1]; k++) {
        Edge *e = &M.e[abs(M.adj[k]) - 1];
        int f = M.adj[k] > 0;
        if (M.n[f ? e->to : e->from].id == to && (!best || e->len < best->len)) best = e, fwd = f;
    }
    jobjectArray r = edge_out(env, best, fwd, out);
    UNLOCK;
    return r;
}
/* Callers pass (|edgeID|, node, reverse): the edge ending at node when reverse, else starting there. */
J(jobjectArray, readEdgeID)(JNIEnv *env, jclass c, jint id, jint node, jboolean rev, jobject out)
{
    LOCK;
    Edge *e = edge_by_id(id);
    int fwd = !e || (rev ? M.n[e->to].id == node || M.n[e->from].id != node : M.n[e->from].id == node || M.n[e->to].id != node);
    jobjectArray r = edge_out(env, e, fwd, out);
    UNLOCK;
    return r;
}
/* Dijkstra over the drivable directions, weighed by weight().
 * Under a turn-penalty mode (turns > 0) a state is the adjacency slot a node was reached by (the
 * last state: the start), so turn_cost can be added; else it is the node. */
J(jintArray, routeDijkstra)(JNIEnv *env, jclass c, jint from, jint to, jint mode, jint turns)
{
    jintArray r = NULL;
    LOCK;
    int a = node_ix(from), b = node_ix(to), hn = 0, n = 0;
    if (a >= 0 && b >= 0) {
        int ns = turns ? M.adjoff[M.nn] + 1 : M.nn, s0 = turns ? ns - 1 : a, md = 1, end = -1;
        for (int i = 0; i < M.nn; i++) if (M.adjoff[i + 1] - M.adjoff[i] > md) md = M.adjoff[i + 1] - M.adjoff[i];
        double *d = malloc(ns * sizeof(double)), *hk = malloc((ns * md + 2) * sizeof(double));
        int *prev = malloc(ns * sizeof(int)), *hv = malloc((ns * md + 2) * sizeof(int)), *path;
        for (int i = 0; i < ns; i++) d[i] = INFINITY, prev[i] = -1;
        d[s0] = 0; hk[0] = 0; hv[0] = s0; hn = 1;
        while (hn) {
            int s = hv[0];
            double du = hk[0];
            double k = hk[--hn]; /* pop: sift the last element down from the root */
            int i = 0, w = hv[hn];
            for (int j; (j = 2 * i + 1) < hn; i = j) {
                if (j + 1 < hn && hk[j + 1] < hk[j]) j++;
                if (k <= hk[j]) break;
                hk[i] = hk[j]; hv[i] = hv[j];
            }
            if (hn) { hk[i] = k; hv[i] = w; }
            if (du > d[s]) continue;
            int u = !turns ? s : s == s0 ? a : slot_head(s);
            if (u == b) { end = s; break; }
            for (int k = M.adjoff[u]; k < M.adjoff[u + 1]; k++) {
                Edge *e = &M.e[abs(M.adj[k]) - 1];
                int v = turns ? k : slot_head(k);
                double nd = du + weight(e, M.adj[k] > 0, mode) + (turns && s != s0 ? turn_cost(s, k, mode, turns) : 0);
                if (nd < d[v]) {
                    d[v] = nd; prev[v] = s;
                    int i = hn++; /* push and sift up */
                    while (i && hk[(i - 1) / 2] > nd) { hk[i] = hk[(i - 1) / 2]; hv[i] = hv[(i - 1) / 2]; i = (i - 1) / 2; }
                    hk[i] = nd; hv[i] = v;
                }
            }
        }
        if (end >= 0) {
            for (int v = end; v >= 0; v = prev[v]) n++;
            path = malloc(n * sizeof(int));
            for (int v = end, i = n - 1; v >= 0; v = prev[v]) path[i--] = M.n[!turns ? v : v == s0 ? a : slot_head(v)].id;
            r = (*env)->NewIntArray(env, n);
            (*env)->SetIntArrayRegion(env, r, 0, n, path);
            free(path);
        }
        free(d); free(hk); free(prev); free(hv);
    }
    UNLOCK;
    return r;
}
/* Callers pass (lat, lon, heading deg, speed m/s, time, isUpdate): snaps to the closest road
 * within MATCH_M, travelling the way the heading points. */
J(void, RoadMatchProcess)(JNIEnv *env, jclass c, jfloat lat, jfloat lon, jfloat head, jfloat speed,
                          jlong time, jboolean upd, jobject out)
{
    double x, y, al;
    int s;
    if (!out) return;
    LOCK;
    int i = closest_edge(lon, lat, MATCH_M, &x, &y, &s, &al);
    SETD(out, "currentSpeed", speed * 3.6);
    if (i < 0) {
        SETB(out, "flagFixed", 0);
        SETI(out, "fixType", -1);
    } else {
        Edge *e = &M.e[i];
        double b = bearing(e->pt[2 * s], e->pt[2 * s + 1], e->pt[2 * s + 2], e->pt[2 * s + 3]) / DEG;
        double diff = fabs(fmod(head - b + 540, 360) - 180);
        int fwd = speed < 0.5 || diff <= 90;
        SETB(out, "flagFixed", 1);
        sets(env, out, "label", e->name >= 0 ? M.names[e->name] : NULL);
        SETD(out, "fixedPointLat", y);
        SETD(out, "fixedPointLon", x);
        SETD(out, "fixedHeading", fwd ? b : fmod(b + 180, 360));
        SETI(out, "fixType", 1);
        SETI(out, "fromNode", M.n[fwd ? e->from : e->to].id);
        SETI(out, "toNode", M.n[fwd ? e->to : e->from].id);
        SETI(out, "startEdge", fwd ? e->id : -e->id);
        SETB(out, "isReverse", e->oneway && !fwd);
    }
    UNLOCK;
}

/* ================================================================ natives: trip logger */
/* kind: null = route trace (.slg), else the extension ("sbdcur" for the data log). */
J(jobject, evledexLoggerCreateNewFile)(JNIEnv *env, jclass c, jstring folder, jstring kind, jobject out)
{
    char *dir = jstr(env, folder), *k = jstr(env, kind), name[64], *path = NULL;
    time_t t = time(NULL);
    struct tm tm;
    FILE *f;
    jobject h = NULL;
    LOCK;
    if (!dir) dir = strdup(".");
    mkdir(dir, 0777);
    strftime(name, sizeof name, "%Y%m%d_%H%M%S", localtime_r(&t, &tm));
    for (int i = 0; i < 1000; i++) {
        char sfx[16] = "";
        if (i) snprintf(sfx, sizeof sfx, "_%d", i);
        free(path);
        if (asprintf(&path, "%s/%s%s.%s", dir, name, sfx, k ? k : "slg") < 0) { path = NULL; break; }
        if (access(path, F_OK)) break;
    }
    if (path && (f = fopen(path, "w"))) {
        Log *l = calloc(1, sizeof(Log));
        l->path = path; path = NULL;
        l->kind = strdup(k ? k : "slg");
        l->rec = days_now();
        header(f, l);
        fclose(f);
        if (out) sets(env, out, "recordFile", l->path);
        h = log_new(env, l);
    }
    UNLOCK;
    free(path); free(dir); free(k);
    return h;
}
J(jobject, evledexLoggerOpen)(JNIEnv *env, jclass c, jstring file, jstring kind, jobject out)
{
    char *path = jstr(env, file), *k = jstr(env, kind), *ln = NULL;
    size_t cap = 0;
    struct stat st;
    Entry *e;
    LOCK;
    Log *l = calloc(1, sizeof(Log));
    l->path = path ? path : strdup("");
    l->kind = k ? k : strdup("slg");
    l->rec = stat(l->path, &st) ? days_now() : st.st_mtime / 86400.0 + 25567.5;
    FILE *f = fopen(l->path, "r");
    if (f && getline(&ln, &cap, f) > 0 && !strncmp(ln, "EVLOG", 5)) {
        char *s = ln, *tok[6];
        int n = 0;
        ln[strcspn(ln, "\r\n")] = 0;
        while (n < 6 && (tok[n] = strsep(&s, "\t"))) n++;
        if (n >= 5) { free(l->kind); l->kind = strdup(tok[1]); l->rec = atof(tok[2]); l->uploaded = atoi(tok[3]); l->up = atof(tok[4]); }
        if (n >= 6) l->label = strdup(tok[5]);
    }
    if (f) fclose(f);
    free(ln);
    int np = read_points(l->path, &e, 0);
    free_points(e, np);
    if (out) {
        sets(env, out, "label", l->label);
        SETD(out, "recordDate", l->rec);
        SETI(out, "numOfPoints", np);
        SETB(out, "hasBeenUploaded", l->uploaded);
        SETD(out, "uploadDate", l->up);
    }
    jobject h = log_new(env, l);
    UNLOCK;
    return h;
}
J(void, evledexLoggerWriteHeader)(JNIEnv *env, jclass c, jobject h, jboolean force)
{
    LOCK;
    Log *l = log_of(env, h);
    if (l && (force || l->dirty)) write_header(l);
    UNLOCK;
}
J(void, evledexLoggerSetLabel)(JNIEnv *env, jclass c, jobject h, jstring label)
{
    char *s = jstr(env, label);
    LOCK;
    Log *l = log_of(env, h);
    if (l) { clean(s); free(l->label); l->label = s; s = NULL; l->dirty = 1; }
    UNLOCK;
    free(s);
}
J(void, evledexLoggerSetUploaded)(JNIEnv *env, jclass c, jobject h, jdouble days)
{
    LOCK;
    Log *l = log_of(env, h);
    if (l) { l->uploaded = 1; l->up = days; write_header(l); }
    UNLOCK;
}
J(void, evledexLoggerRecordPoint)(JNIEnv *env, jclass c, jobject h, jobject p)
{
    LOCK; append_point(env, h, p, 0, 0, 0, 0, NULL); UNLOCK;
}
J(void, evledexLoggerLogInfoPoint)(JNIEnv *env, jclass c, jobject h, jobject p, jint mt, jint st, jint dir, jstring text)
{
    LOCK; append_point(env, h, p, 2, mt, st, dir, text); UNLOCK;
}
J(void, evledexLoggerLogPOI)(JNIEnv *env, jclass c, jobject h, jobject p, jint mt, jint st, jint dir)
{
    LOCK; append_point(env, h, p, 1, mt, st, dir, NULL); UNLOCK;
}
/* Closing twice, or an unknown handle, does nothing. */
J(void, evledexLoggerClose)(JNIEnv *env, jclass c, jobject h)
{
    LOCK;
    Log *l = log_of(env, h);
    if (l) {
        if (l->dirty) write_header(l);
        for (int i = 0; i < nlogs; i++) if (logs[i] == l) logs[i] = NULL;
        free(l->path); free(l->kind); free(l->label); free(l);
    }
    UNLOCK;
}
/* Without a live handle, the file named by the second argument is read. */
static char *log_path(JNIEnv *env, jobject h, jstring path)
{
    Log *l = log_of(env, h);
    return l ? strdup(l->path) : jstr(env, path);
}
J(jobjectArray, evledexLoggerGetGPSPoints)(JNIEnv *env, jclass c, jobject h, jstring path)
{
    Entry *e;
    LOCK;
    char *p = log_path(env, h, path);
    int n = read_points(p, &e, 1);
    jobjectArray a = newarr(env, PKG "datamodels/TracePos", n);
    for (int i = 0; i < n; i++) {
        jobject o = newobj(env, PKG "datamodels/TracePos", "(DDDIIID)V", e[i].lat, e[i].lon, e[i].date,
                           e[i].speed, e[i].orient, e[i].alt, e[i].pdop);
        SETI(o, "vehType", e[i].vt);
        SETI(o, "roadCondition", e[i].rc);
        put(env, a, i, o);
    }
    UNLOCK;
    free_points(e, n); free(p);
    return a;
}
J(jobjectArray, evledexLoggerGetDataPoints)(JNIEnv *env, jclass c, jobject h, jstring path)
{
    Entry *e;
    LOCK;
    char *p = log_path(env, h, path);
    int n = read_points(p, &e, 0);
    jobjectArray a = newarr(env, PKG "datamodels/LogEntryEvledexSuper", n);
    for (int i = 0; i < n; i++) {
        jstring t = e[i].text ? (*env)->NewStringUTF(env, e[i].text) : NULL;
        put(env, a, i, newobj(env, PKG "datamodels/LogEntryEvledexSuper", "(IIIIDDDLjava/lang/String;)V",
                              e[i].type, e[i].mt, e[i].st, e[i].dir, e[i].lon, e[i].lat, e[i].date, t));
        if (t) (*env)->DeleteLocalRef(env, t);
    }
    UNLOCK;
    free_points(e, n); free(p);
    return a;
}
/* Replaces the points of the file with these (entry type, types, direction and text included). */
J(void, evledexLoggerrewriteFileWithPoints)(JNIEnv *env, jclass c, jobject h, jobjectArray pts)
{
    LOCK;
    Log *l = log_of(env, h);
    FILE *f = l ? fopen(l->path, "w") : NULL;
    if (f) {
        header(f, l);
        l->dirty = 0;
        for (int i = 0, n = pts ? (*env)->GetArrayLength(env, pts) : 0; i < n; i++) {
            jobject p = (*env)->GetObjectArrayElement(env, pts, i);
            if (!p) continue;
            jstring js = (*env)->GetObjectField(env, p, fid(env, p, "infoText", "Ljava/lang/String;"));
            char *t = jstr(env, js);
            write_point(f, env, p, GETI(p, "entryType"), GETI(p, "vehType"), GETI(p, "roadCondition"),
                        GETI(p, "mainType"), GETI(p, "subType"), GETI(p, "direction"), t);
            free(t);
            if (js) (*env)->DeleteLocalRef(env, js);
            (*env)->DeleteLocalRef(env, p);
        }
        fclose(f);
    }
    UNLOCK;
}
