/*
 * Stand-in for the native serial library RealSerialJni behind syviza.RealSerial:
 * a small JNI library over POSIX termios (Linux), with only the native methods
 * that RealSerial's used methods reach. Built by the Maven build into
 * target/native/libRealSerialJni.so.
 *
 * xopen("port;baud,parity,databits,stopbits[;timeouts]") opens the port in raw
 * mode and returns a positive id, or 0 when it cannot be opened. Timeouts are
 * "interval/multiplier/constant/wmultiplier/wconstant" in ms ("." keeps the
 * earlier value), read as the Windows COMMTIMEOUTS fields: a read returns when
 * len bytes have come, when interval ms pass after a byte, or when
 * multiplier*len+constant ms pass (0 on timeout, -1 once the port hung up).
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <time.h>
#include <unistd.h>

#define MAXPORTS 64
#define LIBVERSION 100

typedef struct {
	int fd;
	long tm[5]; /* interval, multiplier, constant, wmultiplier, wconstant */
} port_t;

static port_t ports[MAXPORTS + 1];

static long now_ms(void)
{
	struct timespec ts;
	clock_gettime(CLOCK_MONOTONIC, &ts);
	return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static port_t *getport(int id)
{
	if (id <= 0 || id > MAXPORTS || ports[id].fd <= 0)
		return NULL;
	return &ports[id];
}

static void parse_timeouts(port_t *p, const char *cfg)
{
	char buf[128];
	char *save = NULL, *tok;
	int i = 0;
	strncpy(buf, cfg, sizeof(buf) - 1);
	buf[sizeof(buf) - 1] = 0;
	for (tok = strtok_r(buf, "/", &save); tok && i < 5; tok = strtok_r(NULL, "/", &save), i++) {
		if (strcmp(tok, ".") != 0)
			p->tm[i] = atol(tok);
	}
}

static speed_t baudrate(long b)
{
	switch (b) {
	case 1200: return B1200;
	case 2400: return B2400;
	case 4800: return B4800;
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	default: return B9600;
	}
}

/* "baud,parity,databits,stopbits", e.g. "38400,N,8,2" */
static int setup(int fd, const char *cfg)
{
	struct termios t;
	long baud = 9600;
	char par = 'N';
	int bits = 8, stop = 1;
	sscanf(cfg, "%ld,%c,%d,%d", &baud, &par, &bits, &stop);
	if (tcgetattr(fd, &t) != 0)
		return -1;
	cfmakeraw(&t);
	cfsetispeed(&t, baudrate(baud));
	cfsetospeed(&t, baudrate(baud));
	t.c_cflag &= ~(CSIZE | PARENB | PARODD | CSTOPB | CRTSCTS);
	t.c_cflag |= CLOCAL | CREAD;
	t.c_cflag |= bits == 7 ? CS7 : bits == 6 ? CS6 : bits == 5 ? CS5 : CS8;
	if (par == 'E' || par == 'e')
		t.c_cflag |= PARENB;
	if (par == 'O' || par == 'o')
		t.c_cflag |= PARENB | PARODD;
	if (stop == 2)
		t.c_cflag |= CSTOPB;
	t.c_cc[VMIN] = 0;
	t.c_cc[VTIME] = 0;
	return tcsetattr(fd, TCSANOW, &t);
}

/* Waits up to ms (forever when negative) for input; 1 when readable, -1 when the port hung up
 * (its device gone). */
static int wait_input(int fd, long ms)
{
	struct pollfd pf = { fd, POLLIN, 0 };
	int r;
	do {
		r = poll(&pf, 1, ms < 0 ? -1 : (int)ms);
	} while (r < 0 && errno == EINTR);
	if (r > 0 && (!(pf.revents & POLLIN) || (pf.revents & (POLLHUP | POLLERR))))
		return -1;
	return r;
}

/* Reads up to len bytes with the port's timeouts; stops after stopchar when it is >= 0. */
static int do_read(port_t *p, unsigned char *buf, int len, int stopchar)
{
	long total = p->tm[1] * len + p->tm[2];
	long deadline = now_ms() + total;
	int n = 0;
	while (n < len) {
		long wait = -1, left;
		if (total > 0) {
			left = deadline - now_ms();
			if (left <= 0)
				break;
			wait = left;
		}
		if (n > 0 && p->tm[0] > 0 && (wait < 0 || p->tm[0] < wait))
			wait = p->tm[0];
		int r = wait_input(p->fd, wait);
		if (r < 0)
			return n > 0 ? n : -1;
		if (r == 0) {
			if (n > 0 && p->tm[0] > 0 && (total <= 0 || now_ms() < deadline))
				break; /* interval passed after a byte */
			if (total > 0 && now_ms() >= deadline)
				break;
			continue;
		}
		int want = stopchar >= 0 ? 1 : len - n;
		ssize_t k = read(p->fd, buf + n, want);
		if (k < 0) {
			if (errno == EINTR || errno == EAGAIN)
				continue;
			return n > 0 ? n : -1;
		}
		if (k == 0) {
			usleep(1000);
			continue;
		}
		n += k;
		if (stopchar >= 0 && buf[n - 1] == (unsigned char)stopchar)
			break;
	}
	return n;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xopen(JNIEnv *env, jobject obj, jstring jcfg)
{
	const char *cfg = (*env)->GetStringUTFChars(env, jcfg, NULL);
	char buf[512];
	char *save = NULL, *name, *comcfg, *tmcfg;
	int id, fd;
	strncpy(buf, cfg, sizeof(buf) - 1);
	buf[sizeof(buf) - 1] = 0;
	(*env)->ReleaseStringUTFChars(env, jcfg, cfg);
	name = strtok_r(buf, ";", &save);
	comcfg = strtok_r(NULL, ";", &save);
	tmcfg = strtok_r(NULL, ";", &save);
	if (name == NULL)
		return 0;
	for (id = 1; id <= MAXPORTS && ports[id].fd > 0; id++)
		;
	if (id > MAXPORTS)
		return 0;
	fd = open(name, O_RDWR | O_NOCTTY | O_NONBLOCK);
	if (fd < 0)
		return 0;
	if (setup(fd, comcfg ? comcfg : "9600,N,8,1") != 0) {
		close(fd);
		return 0;
	}
	memset(&ports[id], 0, sizeof(port_t));
	ports[id].fd = fd;
	if (tmcfg)
		parse_timeouts(&ports[id], tmcfg);
	return id;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xread(JNIEnv *env, jobject obj, jint id, jbyteArray data, jint off, jint len)
{
	port_t *p = getport(id);
	if (p == NULL || len <= 0)
		return -1;
	unsigned char *buf = malloc(len);
	int n = do_read(p, buf, len, -1);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, data, off, n, (jbyte *)buf);
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xreadex(JNIEnv *env, jobject obj, jint id, jbyteArray data, jint off, jint len, jint stopchar)
{
	port_t *p = getport(id);
	if (p == NULL || len <= 0)
		return -1;
	unsigned char *buf = malloc(len);
	int n = do_read(p, buf, len, stopchar & 0xff);
	if (n > 0)
		(*env)->SetByteArrayRegion(env, data, off, n, (jbyte *)buf);
	free(buf);
	return n;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xwrite(JNIEnv *env, jobject obj, jint id, jbyteArray data, jint len)
{
	port_t *p = getport(id);
	if (p == NULL)
		return -1;
	jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
	long total = p->tm[3] * len + p->tm[4];
	long deadline = now_ms() + (total > 0 ? total : 10000);
	int n = 0;
	while (n < len && now_ms() < deadline) {
		ssize_t k = write(p->fd, b + n, len - n);
		if (k > 0)
			n += k;
		else if (k < 0 && errno != EAGAIN && errno != EINTR)
			break;
		else
			usleep(1000);
	}
	(*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
	return n;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xclose(JNIEnv *env, jobject obj, jint id)
{
	port_t *p = getport(id);
	if (p == NULL)
		return -1;
	close(p->fd);
	p->fd = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xclearerr(JNIEnv *env, jobject obj, jint id)
{
	port_t *p = getport(id);
	if (p == NULL)
		return -1;
	return tcflush(p->fd, TCIFLUSH);
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xsetTimeouts(JNIEnv *env, jobject obj, jint id, jstring jcfg)
{
	port_t *p = getport(id);
	if (p == NULL)
		return -1;
	const char *cfg = (*env)->GetStringUTFChars(env, jcfg, NULL);
	parse_timeouts(p, cfg);
	(*env)->ReleaseStringUTFChars(env, jcfg, cfg);
	return 0;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xversion(JNIEnv *env, jobject obj)
{
	return LIBVERSION;
}

JNIEXPORT jint JNICALL Java_syviza_RealSerial_xsync(JNIEnv *env, jclass cls)
{
	sync();
	return 0;
}
