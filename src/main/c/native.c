/*
 * libnative: the app's audio engine behind com.dranolio.karaokemode.JNI.
 *
 * Sources are decoded with FFmpeg into memory in one format: 44100 Hz, stereo, interleaved int16.
 * Track 0 is the voice, track 1 the music (the indexes SingKsFragment gives setAudioSources and
 * WaveformController.mode). The mix is
 *     mix[p] = voice[p] * voiceGain + music[p + musicOffset] * musicGain, clipped to int16,
 * where each track is first cut by its trims (updateTrimsArray) and then shaped by its gain
 * segments (updateFiltersArray), both in that track's own sample frames.
 *
 * Buffers from Java: AudioDecoder allocates its direct buffers with ByteBuffer.allocateDirect and
 * reads them through asShortBuffer / asIntBuffer without setting an order, so they are big-endian;
 * the samples and levels are written big-endian here.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux -o libnative.so
 *        native.c $(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil) -lm
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <math.h>

#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libswresample/swresample.h>
#include <libavutil/channel_layout.h>

#define RATE 44100
#define CHANNELS 2
#define MAX_TRACKS 2 /* 0 voice, 1 music */
#define DEFAULT_FRAME_SIZE 1024 /* reported for sources whose codec has no fixed frame size (PCM) */
#define CANCELLED (-100)

/* decoded audio, shared by reference between the live state and a running render */
typedef struct {
	int16_t *data;
	int frames;
	int refs;
} Pcm;

typedef struct {
	int start, end; /* removed [start, end), in source frames */
} Range;

typedef struct {
	int type;  /* 0 SmoothRamp, 1 Gain, 2 SmoothStep, 3 FadeEnvelope */
	int a, b;  /* applied over [fadeInEnd, fadeOutStart), in trimmed frames */
	float g1, g2;
} Segment;

typedef struct {
	char *path;
	Pcm *pcm;
	int frameSize;
	Range *trims;
	int nTrims;
	Segment *segs;
	int nSegs;
} Track;

typedef struct {
	Track tracks[MAX_TRACKS];
	float balance;   /* updateGlobalVolume v[0] */
	int musicOffset; /* seekAudioSample dimensions[1] */
	int cursor;      /* seekAudioSample position: where renderAudio starts */
} Mix;

static Mix state;
static pthread_mutex_t stateLock = PTHREAD_MUTEX_INITIALIZER;
static volatile int cancelFlag = 0;

/* ---------- state helpers (callers hold stateLock) ---------- */

static void pcm_unref(Pcm *p)
{
	if (p && --p->refs == 0) {
		free(p->data);
		free(p);
	}
}

static void track_clear(Track *t)
{
	free(t->path);
	pcm_unref(t->pcm);
	free(t->trims);
	free(t->segs);
	memset(t, 0, sizeof(*t));
}

/* deep copy for a render, so the UI may change the live state meanwhile */
static void mix_copy(Mix *dst, const Mix *src)
{
	*dst = *src;
	for (int i = 0; i < MAX_TRACKS; i++) {
		Track *d = &dst->tracks[i];
		const Track *s = &src->tracks[i];
		d->path = NULL;
		if (d->pcm)
			d->pcm->refs++;
		d->trims = NULL;
		d->segs = NULL;
		if (s->nTrims) {
			d->trims = malloc(sizeof(Range) * s->nTrims);
			memcpy(d->trims, s->trims, sizeof(Range) * s->nTrims);
		}
		if (s->nSegs) {
			d->segs = malloc(sizeof(Segment) * s->nSegs);
			memcpy(d->segs, s->segs, sizeof(Segment) * s->nSegs);
		}
	}
}

static void mix_free(Mix *m)
{
	for (int i = 0; i < MAX_TRACKS; i++)
		track_clear(&m->tracks[i]);
}

/* ---------- decoding ---------- */

static int grow(int16_t **buf, size_t *cap, size_t need)
{
	if (need <= *cap)
		return 0;
	size_t n = *cap ? *cap : RATE * CHANNELS * 16;
	while (n < need)
		n *= 2;
	int16_t *p = realloc(*buf, n * sizeof(int16_t));
	if (!p)
		return -1;
	*buf = p;
	*cap = n;
	return 0;
}

/* converts one decoded frame (or, with frame NULL, what the resampler still holds) */
static int convert(SwrContext *swr, AVFrame *frame, int16_t **buf, size_t *cap, size_t *frames)
{
	int in = frame ? frame->nb_samples : 0;
	int out = swr_get_out_samples(swr, in);
	if (out <= 0)
		return 0;
	if (grow(buf, cap, (*frames + out) * CHANNELS) < 0)
		return -1;
	uint8_t *dst = (uint8_t *)(*buf + *frames * CHANNELS);
	int n = swr_convert(swr, &dst, out, frame ? (const uint8_t **)frame->extended_data : NULL, in);
	if (n < 0)
		return -1;
	*frames += n;
	return 0;
}

static Pcm *decode_file(const char *path, int *frameSize)
{
	AVFormatContext *fmt = NULL;
	AVCodecContext *dec = NULL;
	SwrContext *swr = NULL;
	AVPacket *pkt = av_packet_alloc();
	AVFrame *frame = av_frame_alloc();
	const AVCodec *codec = NULL;
	int16_t *buf = NULL;
	size_t cap = 0, frames = 0;
	Pcm *pcm = NULL;
	int ok = 0;

	if (!pkt || !frame || avformat_open_input(&fmt, path, NULL, NULL) < 0)
		goto done;
	if (avformat_find_stream_info(fmt, NULL) < 0)
		goto done;
	int si = av_find_best_stream(fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
	if (si < 0 || !codec)
		goto done;
	dec = avcodec_alloc_context3(codec);
	if (!dec || avcodec_parameters_to_context(dec, fmt->streams[si]->codecpar) < 0
			|| avcodec_open2(dec, codec, NULL) < 0)
		goto done;
	*frameSize = fmt->streams[si]->codecpar->frame_size > 0 ? fmt->streams[si]->codecpar->frame_size
			: dec->frame_size > 0 ? dec->frame_size : DEFAULT_FRAME_SIZE;

	int eof = 0;
	while (!eof) {
		int r = av_read_frame(fmt, pkt);
		if (r < 0) {
			eof = 1;
			avcodec_send_packet(dec, NULL); /* drain */
		} else if (pkt->stream_index != si) {
			av_packet_unref(pkt);
			continue;
		} else {
			avcodec_send_packet(dec, pkt); /* a damaged packet is skipped */
			av_packet_unref(pkt);
		}
		while (avcodec_receive_frame(dec, frame) == 0) {
			if (!swr) {
				AVChannelLayout in, out = AV_CHANNEL_LAYOUT_STEREO;
				if (frame->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC || frame->ch_layout.nb_channels == 0)
					av_channel_layout_default(&in, frame->ch_layout.nb_channels > 0
							? frame->ch_layout.nb_channels : dec->ch_layout.nb_channels);
				else
					av_channel_layout_copy(&in, &frame->ch_layout);
				r = swr_alloc_set_opts2(&swr, &out, AV_SAMPLE_FMT_S16, RATE, &in,
						frame->format, frame->sample_rate, 0, NULL);
				/* a mono source plays at full level on both sides (swr's own upmix is -3 dB) */
				static const double monoToStereo[2] = {1.0, 1.0};
				if (r >= 0 && in.nb_channels == 1)
					r = swr_set_matrix(swr, monoToStereo, 1);
				av_channel_layout_uninit(&in);
				if (r < 0 || swr_init(swr) < 0)
					goto done;
			}
			r = convert(swr, frame, &buf, &cap, &frames);
			av_frame_unref(frame);
			if (r < 0)
				goto done;
		}
	}
	if (swr && convert(swr, NULL, &buf, &cap, &frames) < 0)
		goto done;
	if (frames > INT32_MAX)
		goto done;

	pcm = calloc(1, sizeof(Pcm));
	if (!pcm)
		goto done;
	pcm->data = buf;
	pcm->frames = (int)frames;
	pcm->refs = 1;
	buf = NULL;
	ok = 1;
done:
	free(buf);
	swr_free(&swr);
	avcodec_free_context(&dec);
	avformat_close_input(&fmt);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	return ok ? pcm : NULL;
}

/* ---------- mixing ---------- */

/* frames left after the trims */
static int track_length(const Track *t)
{
	if (!t->pcm)
		return 0;
	long len = t->pcm->frames;
	for (int k = 0; k < t->nTrims; k++) {
		int s = t->trims[k].start < 0 ? 0 : t->trims[k].start;
		int e = t->trims[k].end > t->pcm->frames ? t->pcm->frames : t->trims[k].end;
		if (e > s)
			len -= e - s;
	}
	return (int)len;
}

/* gain of a segment at trimmed frame q (a <= q < b), with the maths of app.audio.effect */
static float segment_gain(const Segment *s, int q)
{
	switch (s->type) {
	case 0:   /* SmoothRampEffect */
	case 2: { /* SmoothStepEffect: the same hermite curve from g1 (startGain) to g2 (endGain) */
		int count = s->b - s->a;
		float x = count > 1 ? (q - s->a) / ((count - 1) * 1.0f) : 0.0f;
		if (x < 0.0f)
			x = 0.0f;
		else if (x > 1.0f)
			x = 1.0f;
		float a = x * x * (3 - 2 * x);
		return s->g1 + a * (s->g2 - s->g1);
	}
	case 1: /* GainEffect: g1 == g2 == gain */
		return s->g1;
	case 3: /* FadeEnvelopeEffect: g1 = endGain, g2 = startGain. Its rise and fall lengths
		   (fadeInSamples / fadeOutSamples, never set by the app) are not sent, so both are 0
		   and the whole range sits at endGain, as applyFades gives with zero fades. */
		return s->g1;
	default:
		return 1.0f;
	}
}

/* n frames of track t from trimmed frame q0 (may be negative), gains applied, into work */
static void track_read(const Track *t, int q0, int n, int32_t *work)
{
	memset(work, 0, sizeof(int32_t) * n * CHANNELS);
	if (!t->pcm)
		return;
	int i = q0 < 0 ? -q0 : 0;
	if (i >= n)
		return;
	/* map trimmed frame q0 + i to its source frame */
	long o = (long)q0 + i;
	int k = 0;
	while (k < t->nTrims && t->trims[k].start <= o) {
		o += t->trims[k].end - t->trims[k].start;
		k++;
	}
	const int16_t *src = t->pcm->data;
	for (; i < n && o < t->pcm->frames; i++) {
		work[2 * i] = src[2 * o];
		work[2 * i + 1] = src[2 * o + 1];
		o++;
		while (k < t->nTrims && t->trims[k].start <= o) {
			if (t->trims[k].end > o)
				o = t->trims[k].end;
			k++;
		}
	}
	/* gain segments, each over its own range, in the order Java sent them */
	for (int j = 0; j < t->nSegs; j++) {
		const Segment *s = &t->segs[j];
		long from = s->a > q0 ? s->a : q0;
		long to = s->b < (long)q0 + n ? s->b : (long)q0 + n;
		for (long q = from; q < to; q++) {
			float g = segment_gain(s, (int)q);
			long w = (q - q0) * CHANNELS;
			work[w] = (int32_t)(work[w] * g);
			work[w + 1] = (int32_t)(work[w + 1] * g);
		}
	}
}

/*
 * Balance: v = updateGlobalVolume's v[0], 0..1 (SingKsFragment: ruler -5..5 -> (1 + value/5) / 2).
 * voice gain = min(1, 2v), music gain = min(1, 2(1 - v)): 0.5 keeps both at full level, 1 is voice
 * only, 0 music only. The balance and the music offset relate the music to the voice, so they apply
 * only while both tracks are loaded; a lone track plays as it is.
 */
static int mix_both(const Mix *m)
{
	return m->tracks[0].pcm && m->tracks[1].pcm;
}

static void mix_render(const Mix *m, int pos, int n, int16_t *out)
{
	int32_t *acc = calloc((size_t)n * CHANNELS, sizeof(int32_t));
	int32_t *work = malloc(sizeof(int32_t) * n * CHANNELS);
	if (!acc || !work) {
		memset(out, 0, sizeof(int16_t) * n * CHANNELS);
		free(acc);
		free(work);
		return;
	}
	int both = mix_both(m);
	for (int t = 0; t < MAX_TRACKS; t++) {
		if (!m->tracks[t].pcm)
			continue;
		float g = 1.0f;
		int start = pos;
		if (both) {
			g = t == 0 ? fminf(1.0f, 2 * m->balance) : fminf(1.0f, 2 * (1 - m->balance));
			if (g < 0)
				g = 0;
			if (t == 1)
				start = pos + m->musicOffset;
		}
		track_read(&m->tracks[t], start, n, work);
		for (int i = 0; i < n * CHANNELS; i++)
			acc[i] += g == 1.0f ? work[i] : (int32_t)(work[i] * g);
	}
	for (int i = 0; i < n * CHANNELS; i++)
		out[i] = acc[i] > 32767 ? 32767 : acc[i] < -32768 ? -32768 : (int16_t)acc[i];
	free(acc);
	free(work);
}

/* frames of the whole mix: the voice sets the length; music alone plays to its end */
static int mix_length(const Mix *m)
{
	if (m->tracks[0].pcm)
		return track_length(&m->tracks[0]);
	if (m->tracks[1].pcm)
		return track_length(&m->tracks[1]);
	return 0;
}

static void put_be16(uint8_t *p, int16_t v)
{
	p[0] = (uint8_t)((uint16_t)v >> 8);
	p[1] = (uint8_t)v;
}

static void put_be32(uint8_t *p, int32_t v)
{
	uint32_t u = (uint32_t)v;
	p[0] = u >> 24;
	p[1] = u >> 16;
	p[2] = u >> 8;
	p[3] = u;
}

/* JNI.updateJniWorkProgress(int): true means cancel */
static int report_progress(JNIEnv *env, jobject thiz, int value)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetMethodID(env, cls, "updateJniWorkProgress", "(I)Z");
	(*env)->DeleteLocalRef(env, cls);
	if (!mid)
		return 1;
	jboolean stop = (*env)->CallBooleanMethod(env, thiz, mid, value);
	if ((*env)->ExceptionCheck(env))
		return 1;
	return stop || cancelFlag;
}

/* a track with no decoded source: JNI.setCancelled(true), which JNI.dispatchResult reports as
   onError; returns -1 */
static int source_error(JNIEnv *env, jobject thiz)
{
	jclass cls = (*env)->GetObjectClass(env, thiz);
	jmethodID mid = (*env)->GetStaticMethodID(env, cls, "setCancelled", "(Z)V");
	if (mid)
		(*env)->CallStaticVoidMethod(env, cls, mid, JNI_TRUE);
	(*env)->DeleteLocalRef(env, cls);
	return -1;
}

/* ---------- JNI ---------- */

JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_initialize(JNIEnv *env, jclass cls)
{
	av_log_set_level(AV_LOG_QUIET);
	pthread_mutex_lock(&stateLock);
	mix_free(&state);
	state.balance = 0.5f;
	state.musicOffset = 0;
	state.cursor = 0;
	pthread_mutex_unlock(&stateLock);
	cancelFlag = 0;
}

JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_stopItJni(JNIEnv *env, jclass cls, jboolean flag)
{
	cancelFlag = flag ? 1 : 0;
}

/* decodes each path as the track of the same position in indexes; returns the tracks set */
JNIEXPORT jint JNICALL Java_com_dranolio_karaokemode_JNI_setAudioSources(JNIEnv *env, jclass cls,
		jobjectArray paths, jintArray indexes)
{
	if (!paths || !indexes)
		return 0;
	int n = (*env)->GetArrayLength(env, paths);
	int ni = (*env)->GetArrayLength(env, indexes);
	if (ni < n)
		n = ni;
	jint *idx = (*env)->GetIntArrayElements(env, indexes, NULL);
	int set = 0;
	for (int i = 0; i < n; i++) {
		int t = idx[i];
		jstring js = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
		if (t < 0 || t >= MAX_TRACKS || !js) {
			if (js)
				(*env)->DeleteLocalRef(env, js);
			continue;
		}
		const char *p = (*env)->GetStringUTFChars(env, js, NULL);
		pthread_mutex_lock(&stateLock);
		int same = state.tracks[t].pcm && state.tracks[t].path && strcmp(state.tracks[t].path, p) == 0;
		pthread_mutex_unlock(&stateLock);
		if (same) {
			set++;
		} else {
			int frameSize = DEFAULT_FRAME_SIZE;
			Pcm *pcm = decode_file(p, &frameSize);
			pthread_mutex_lock(&stateLock);
			track_clear(&state.tracks[t]);
			if (pcm) {
				state.tracks[t].path = strdup(p);
				state.tracks[t].pcm = pcm;
				state.tracks[t].frameSize = frameSize;
				set++;
			}
			pthread_mutex_unlock(&stateLock);
		}
		(*env)->ReleaseStringUTFChars(env, js, p);
		(*env)->DeleteLocalRef(env, js);
	}
	(*env)->ReleaseIntArrayElements(env, indexes, idx, JNI_ABORT);
	return set;
}

JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_releaseAudioSource(JNIEnv *env, jclass cls, jstring id)
{
	if (!id)
		return;
	const char *p = (*env)->GetStringUTFChars(env, id, NULL);
	pthread_mutex_lock(&stateLock);
	for (int t = 0; t < MAX_TRACKS; t++)
		if (state.tracks[t].path && strcmp(state.tracks[t].path, p) == 0)
			track_clear(&state.tracks[t]);
	pthread_mutex_unlock(&stateLock);
	(*env)->ReleaseStringUTFChars(env, id, p);
}

JNIEXPORT jobject JNICALL Java_com_dranolio_karaokemode_JNI_getRawAudioInfo(JNIEnv *env, jobject thiz, jint index)
{
	/* no decoded source at that index (none set, or not audio): an empty track, whose frame
	   gains then report the error */
	int frames = 0, frameSize = DEFAULT_FRAME_SIZE;
	pthread_mutex_lock(&stateLock);
	if (index >= 0 && index < MAX_TRACKS && state.tracks[index].pcm) {
		frames = state.tracks[index].pcm->frames;
		frameSize = state.tracks[index].frameSize;
	}
	pthread_mutex_unlock(&stateLock);
	jclass cls = (*env)->FindClass(env, "com/dranolio/audio/RawAudioInfo");
	if (!cls)
		return NULL;
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIII)V");
	if (!init)
		return NULL;
	return (*env)->NewObject(env, cls, init, CHANNELS, RATE, frames, frameSize);
}

/* n, kept within 0 and the number of width-long entries that arr holds */
static int entry_count(JNIEnv *env, jarray arr, int width, jint n)
{
	int len = arr ? (*env)->GetArrayLength(env, arr) / width : 0;
	return n < 0 ? 0 : n > len ? len : n;
}

/* trims of track m: n pairs [start, end) of source frames removed (WaveformController.getSegmentPoints) */
static int range_cmp(const void *x, const void *y)
{
	const Range *a = x, *b = y;
	return a->start < b->start ? -1 : a->start > b->start;
}

JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_updateTrimsArray(JNIEnv *env, jclass cls,
		jintArray arr, jint n, jint m)
{
	if (m < 0 || m >= MAX_TRACKS)
		return;
	n = entry_count(env, arr, 2, n);
	Range *r = NULL;
	int count = 0;
	if (n > 0) {
		r = malloc(sizeof(Range) * n);
		(*env)->GetIntArrayRegion(env, arr, 0, n * 2, (jint *)r);
		/* sorted and joined where they overlap, so each source frame is removed once */
		qsort(r, n, sizeof(Range), range_cmp);
		for (int i = 0; i < n; i++) {
			if (r[i].start < 0)
				r[i].start = 0;
			if (r[i].end <= r[i].start)
				continue;
			if (count > 0 && r[i].start <= r[count - 1].end) {
				if (r[i].end > r[count - 1].end)
					r[count - 1].end = r[i].end;
			} else {
				r[count++] = r[i];
			}
		}
	}
	pthread_mutex_lock(&stateLock);
	free(state.tracks[m].trims);
	state.tracks[m].trims = r;
	state.tracks[m].nTrims = count;
	pthread_mutex_unlock(&stateLock);
}

/* gain segments of track m: n x [type, fadeInEnd, fadeOutStart, gain1, gain2] (getSegmentValues) */
JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_updateFiltersArray(JNIEnv *env, jclass cls,
		jfloatArray arr, jint n, jint m)
{
	if (m < 0 || m >= MAX_TRACKS)
		return;
	n = entry_count(env, arr, 5, n);
	Segment *s = NULL;
	if (n > 0) {
		float *v = malloc(sizeof(float) * n * 5);
		s = malloc(sizeof(Segment) * n);
		(*env)->GetFloatArrayRegion(env, arr, 0, n * 5, v);
		for (int i = 0; i < n; i++) {
			s[i].type = (int)lrintf(v[5 * i]);
			s[i].a = (int)lrintf(v[5 * i + 1]);
			s[i].b = (int)lrintf(v[5 * i + 2]);
			s[i].g1 = v[5 * i + 3];
			s[i].g2 = v[5 * i + 4];
		}
		free(v);
	}
	pthread_mutex_lock(&stateLock);
	free(state.tracks[m].segs);
	state.tracks[m].segs = s;
	state.tracks[m].nSegs = n;
	pthread_mutex_unlock(&stateLock);
}

/* v[0]: the voice/music balance (see mix_both); v[1] is unused */
JNIEXPORT void JNICALL Java_com_dranolio_karaokemode_JNI_updateGlobalVolume(JNIEnv *env, jclass cls,
		jfloatArray arr, jint n)
{
	if (!arr || n < 1 || (*env)->GetArrayLength(env, arr) < 1)
		return;
	float v;
	(*env)->GetFloatArrayRegion(env, arr, 0, 1, &v);
	pthread_mutex_lock(&stateLock);
	state.balance = v;
	pthread_mutex_unlock(&stateLock);
}

/*
 * value: the mix frame renderAudio starts from (renderToFile seeks 0 first).
 * dimensions[1]: the music's start offset, in music frames (SingKsFragment.setChannelVolumes puts
 * there the music sample at the music view's scroll offset): while a voice is loaded, mix frame p
 * plays music frame p + offset. dimensions[0] (a scroll offset of the voice view) and viewMode
 * do not change the audio.
 */
JNIEXPORT jboolean JNICALL Java_com_dranolio_karaokemode_JNI_seekAudioSample(JNIEnv *env, jclass cls,
		jint value, jint viewMode, jintArray dimensions)
{
	jint d[2] = {0, 0};
	int haveDims = dimensions && (*env)->GetArrayLength(env, dimensions) >= 2;
	if (haveDims)
		(*env)->GetIntArrayRegion(env, dimensions, 0, 2, d);
	pthread_mutex_lock(&stateLock);
	state.cursor = value < 0 ? 0 : value;
	if (haveDims)
		state.musicOffset = d[1];
	pthread_mutex_unlock(&stateLock);
	return JNI_TRUE;
}

/* frames of the mix from frame position, big-endian int16 stereo; returns the frames written */
JNIEXPORT jint JNICALL Java_com_dranolio_karaokemode_JNI_getRawSamplesJni(JNIEnv *env, jobject thiz,
		jobject raw, jint position, jint frames)
{
	uint8_t *dst = raw ? (*env)->GetDirectBufferAddress(env, raw) : NULL;
	if (!dst || frames <= 0)
		return 0;
	jlong capacity = (*env)->GetDirectBufferCapacity(env, raw) / (CHANNELS * 2);
	if (frames > capacity)
		frames = (jint)capacity;
	int16_t *pcm = malloc(sizeof(int16_t) * frames * CHANNELS);
	if (!pcm)
		return 0;
	pthread_mutex_lock(&stateLock);
	mix_render(&state, position, frames, pcm);
	pthread_mutex_unlock(&stateLock);
	for (int i = 0; i < frames * CHANNELS; i++)
		put_be16(dst + 2 * i, pcm[i]);
	free(pcm);
	return frames;
}

/*
 * Waveform levels. AudioDecoder.loadWaveform calls requestFrameGains(buffer, 8, trackIndex), so
 * blockCodecFrames is 8. One big-endian int per block of blockCodecFrames * frameSize
 * source frames (untrimmed, no gains): the block's peak |sample| over both channels, 0..32767.
 * The buffer's capacity / 4 blocks are filled. Progress 0..100 goes to updateJniWorkProgress;
 * a true return stops with -100.
 */
JNIEXPORT jint JNICALL Java_com_dranolio_karaokemode_JNI_getFrameGainsJni(JNIEnv *env, jobject thiz,
		jobject arrData, jint blockCodecFrames, jint trackIndex)
{
	uint8_t *dst = arrData ? (*env)->GetDirectBufferAddress(env, arrData) : NULL;
	if (!dst || trackIndex < 0 || trackIndex >= MAX_TRACKS)
		return -1;
	long blocks = (*env)->GetDirectBufferCapacity(env, arrData) / 4;
	pthread_mutex_lock(&stateLock);
	Pcm *pcm = state.tracks[trackIndex].pcm;
	long blockFrames = (long)blockCodecFrames * state.tracks[trackIndex].frameSize;
	if (pcm)
		pcm->refs++;
	pthread_mutex_unlock(&stateLock);
	if (!pcm)
		return source_error(env, thiz);
	int result = 0, last = -1;
	for (long b = 0; b < blocks; b++) {
		int percent = (int)(b * 100 / blocks);
		if (percent != last) {
			last = percent;
			if (report_progress(env, thiz, percent)) {
				result = CANCELLED;
				break;
			}
		}
		long from = b * blockFrames, to = from + blockFrames;
		if (to > pcm->frames)
			to = pcm->frames;
		int peak = 0;
		for (long i = from * CHANNELS; i < to * CHANNELS; i++) {
			int v = abs(pcm->data[i]);
			if (v > peak)
				peak = v;
		}
		put_be32(dst + 4 * b, peak > 32767 ? 32767 : peak);
	}
	if (result == 0 && report_progress(env, thiz, 100))
		result = CANCELLED;
	pthread_mutex_lock(&stateLock);
	pcm_unref(pcm);
	pthread_mutex_unlock(&stateLock);
	return result;
}

/* ---------- encoding ---------- */

/* interleaved int16 -> the encoder's sample format */
static void fill_frame(AVFrame *f, const int16_t *pcm, int n)
{
	enum AVSampleFormat fmt = f->format;
	int planar = av_sample_fmt_is_planar(fmt);
	for (int c = 0; c < CHANNELS; c++) {
		for (int i = 0; i < n; i++) {
			int16_t s = pcm[i * CHANNELS + c];
			int plane = planar ? c : 0;
			int at = planar ? i : i * CHANNELS + c;
			switch (av_get_packed_sample_fmt(fmt)) {
			case AV_SAMPLE_FMT_S16: ((int16_t *)f->data[plane])[at] = s; break;
			case AV_SAMPLE_FMT_S32: ((int32_t *)f->data[plane])[at] = (int32_t)s * 65536; break;
			case AV_SAMPLE_FMT_FLT: ((float *)f->data[plane])[at] = s / 32768.0f; break;
			case AV_SAMPLE_FMT_DBL: ((double *)f->data[plane])[at] = s / 32768.0; break;
			default: break;
			}
		}
	}
}

static int supported_fmt(enum AVSampleFormat f)
{
	enum AVSampleFormat p = av_get_packed_sample_fmt(f);
	return p == AV_SAMPLE_FMT_S16 || p == AV_SAMPLE_FMT_S32 || p == AV_SAMPLE_FMT_FLT || p == AV_SAMPLE_FMT_DBL;
}

static int write_packets(AVCodecContext *enc, AVFormatContext *oc, AVStream *st, AVPacket *pkt)
{
	int r;
	while ((r = avcodec_receive_packet(enc, pkt)) == 0) {
		av_packet_rescale_ts(pkt, enc->time_base, st->time_base);
		pkt->stream_index = st->index;
		if (av_interleaved_write_frame(oc, pkt) < 0)
			return -1;
	}
	return r == AVERROR(EAGAIN) || r == AVERROR_EOF ? 0 : -1;
}

/*
 * Encodes the mix from the seek position to its end into output_path, by its extension: .mp3 with
 * libmp3lame, .m4a (and anything else whose container takes AAC) with FFmpeg's "aac" encoder.
 * Progress 0..1000 through updateJniWorkProgress; its true return, or stopItJni(true), stops with
 * -100. Returns 0 when written, -1 on failure.
 */
JNIEXPORT jint JNICALL Java_com_dranolio_karaokemode_JNI_renderAudio(JNIEnv *env, jobject thiz, jstring output_path)
{
	if (!output_path)
		return -1;
	const char *path = (*env)->GetStringUTFChars(env, output_path, NULL);
	Mix snap;
	pthread_mutex_lock(&stateLock);
	mix_copy(&snap, &state);
	pthread_mutex_unlock(&stateLock);

	AVFormatContext *oc = NULL;
	AVCodecContext *enc = NULL;
	AVFrame *frame = NULL;
	AVPacket *pkt = av_packet_alloc();
	int16_t *pcm = NULL;
	int result = -1, headerWritten = 0;

	if (!pkt || avformat_alloc_output_context2(&oc, NULL, NULL, path) < 0 || !oc)
		goto done;
	const char *ext = strrchr(path, '.');
	const AVCodec *codec;
	if (ext && strcasecmp(ext, ".mp3") == 0)
		codec = avcodec_find_encoder_by_name("libmp3lame");
	else if (oc->oformat->audio_codec == AV_CODEC_ID_AAC)
		codec = avcodec_find_encoder_by_name("aac");
	else
		codec = avcodec_find_encoder(oc->oformat->audio_codec);
	if (!codec)
		goto done;
	enc = avcodec_alloc_context3(codec);
	if (!enc)
		goto done;
	enc->sample_fmt = AV_SAMPLE_FMT_NONE;
	for (const enum AVSampleFormat *f = codec->sample_fmts; f && *f != AV_SAMPLE_FMT_NONE; f++)
		if (supported_fmt(*f)) {
			enc->sample_fmt = *f;
			break;
		}
	if (enc->sample_fmt == AV_SAMPLE_FMT_NONE)
		goto done;
	AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;
	av_channel_layout_copy(&enc->ch_layout, &stereo);
	enc->sample_rate = RATE;
	enc->bit_rate = 192000;
	enc->time_base = (AVRational){1, RATE};
	if (oc->oformat->flags & AVFMT_GLOBALHEADER)
		enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
	if (avcodec_open2(enc, codec, NULL) < 0)
		goto done;
	AVStream *st = avformat_new_stream(oc, NULL);
	if (!st || avcodec_parameters_from_context(st->codecpar, enc) < 0)
		goto done;
	st->time_base = enc->time_base;
	if (!(oc->oformat->flags & AVFMT_NOFILE) && avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0)
		goto done;
	if (avformat_write_header(oc, NULL) < 0)
		goto done;
	headerWritten = 1;

	int frameSize = enc->frame_size > 0 ? enc->frame_size : DEFAULT_FRAME_SIZE;
	int smallLast = (codec->capabilities & (AV_CODEC_CAP_SMALL_LAST_FRAME | AV_CODEC_CAP_VARIABLE_FRAME_SIZE)) != 0;
	frame = av_frame_alloc();
	pcm = malloc(sizeof(int16_t) * frameSize * CHANNELS);
	if (!frame || !pcm)
		goto done;

	int start = snap.cursor;
	int total = mix_length(&snap) - start;
	if (total < 0)
		total = 0;
	int written = 0, last = -1;
	result = 0;
	while (written < total) {
		int permille = (int)((long long)written * 1000 / total);
		if (permille != last) {
			last = permille;
			if (report_progress(env, thiz, permille)) {
				result = CANCELLED;
				break;
			}
		}
		int n = total - written < frameSize ? total - written : frameSize;
		mix_render(&snap, start + written, n, pcm);
		if (n < frameSize && !smallLast) { /* the last frame padded with silence */
			memset(pcm + n * CHANNELS, 0, sizeof(int16_t) * (frameSize - n) * CHANNELS);
			n = frameSize;
		}
		frame->format = enc->sample_fmt;
		frame->nb_samples = n;
		frame->sample_rate = RATE;
		av_channel_layout_copy(&frame->ch_layout, &enc->ch_layout);
		if (av_frame_get_buffer(frame, 0) < 0) {
			result = -1;
			break;
		}
		fill_frame(frame, pcm, n);
		frame->pts = written;
		int r = avcodec_send_frame(enc, frame);
		av_frame_unref(frame);
		if (r < 0 || write_packets(enc, oc, st, pkt) < 0) {
			result = -1;
			break;
		}
		written += n > total - written ? total - written : n;
	}
	if (result == 0) {
		avcodec_send_frame(enc, NULL); /* flush */
		if (write_packets(enc, oc, st, pkt) < 0)
			result = -1;
	}
	if (result == 0 && report_progress(env, thiz, 1000))
		result = CANCELLED;
done:
	if (headerWritten)
		av_write_trailer(oc);
	if (oc && !(oc->oformat->flags & AVFMT_NOFILE))
		avio_closep(&oc->pb);
	avformat_free_context(oc);
	avcodec_free_context(&enc);
	av_frame_free(&frame);
	av_packet_free(&pkt);
	free(pcm);
	pthread_mutex_lock(&stateLock);
	mix_free(&snap);
	pthread_mutex_unlock(&stateLock);
	(*env)->ReleaseStringUTFChars(env, output_path, path);
	return result;
}
