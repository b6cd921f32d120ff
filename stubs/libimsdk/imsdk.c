/*
 * Stand-in for libimsdk, the native protocol library that am.core.jni.IMProtocol loads and that
 * can't be had. It carries the packets over one TCP connection to the server that InitIMSDK's
 * JSON names ({"host":"127.0.0.1","port":17443}); the Maven build compiles it with gcc.
 * Timeouts are in milliseconds.
 */
#include <jni.h>
#include <errno.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static int sock = -1;
static char lastError[256] = "";

static void setError(const char *what) {
	snprintf(lastError, sizeof lastError, "%s: %s", what, strerror(errno));
}

/* the text value of "key" in a flat JSON object, copied into out */
static int jsonValue(const char *json, const char *key, char *out, size_t size) {
	char pattern[64];
	snprintf(pattern, sizeof pattern, "\"%s\"", key);
	const char *p = strstr(json, pattern);
	if (p == NULL) return 0;
	p = strchr(p + strlen(pattern), ':');
	if (p == NULL) return 0;
	p++;
	while (*p == ' ' || *p == '"') p++;
	size_t n = strcspn(p, "\",} ");
	if (n == 0 || n >= size) return 0;
	memcpy(out, p, n);
	out[n] = 0;
	return 1;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_Close(JNIEnv *env, jclass cls) {
	if (sock >= 0) {
		shutdown(sock, SHUT_RDWR);
		close(sock);
		sock = -1;
	}
	return 0;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_InitIMSDK(JNIEnv *env, jclass cls, jstring jsonparam, jint isTest) {
	const char *json = (*env)->GetStringUTFChars(env, jsonparam, NULL);
	char host[128], port[16];
	int found = jsonValue(json, "host", host, sizeof host) && jsonValue(json, "port", port, sizeof port);
	(*env)->ReleaseStringUTFChars(env, jsonparam, json);
	if (!found) {
		snprintf(lastError, sizeof lastError, "no host or port in the parameters");
		return -1;
	}
	Java_am_core_jni_IMProtocol_Close(env, cls);

	struct addrinfo hints, *result, *ai;
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	int rc = getaddrinfo(host, port, &hints, &result);
	if (rc != 0) {
		snprintf(lastError, sizeof lastError, "%s: %s", host, gai_strerror(rc));
		return -2;
	}
	for (ai = result; ai != NULL; ai = ai->ai_next) {
		int fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
		if (fd < 0) continue;
		if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
			sock = fd;
			break;
		}
		setError("connect");
		close(fd);
	}
	freeaddrinfo(result);
	return sock >= 0 ? 0 : -3;
}

JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_SendIMSDK(JNIEnv *env, jclass cls, jbyteArray buff, jint length, jint timeout) {
	if (sock < 0) {
		snprintf(lastError, sizeof lastError, "not connected");
		return -1;
	}
	jbyte *bytes = (*env)->GetByteArrayElements(env, buff, NULL);
	int sent = 0;
	while (sent < length) {
		ssize_t n = send(sock, bytes + sent, length - sent, MSG_NOSIGNAL);
		if (n <= 0) {
			setError("send");
			break;
		}
		sent += n;
	}
	(*env)->ReleaseByteArrayElements(env, buff, bytes, JNI_ABORT);
	return sent == length ? sent : -1;
}

/* the bytes read, 0 on timeout, a negative value once the connection is gone */
JNIEXPORT jint JNICALL Java_am_core_jni_IMProtocol_RecvIMSDK(JNIEnv *env, jclass cls, jbyteArray buff, jint length, jint timeout) {
	int fd = sock;
	if (fd < 0) {
		snprintf(lastError, sizeof lastError, "not connected");
		return -1;
	}
	struct pollfd pfd = { fd, POLLIN, 0 };
	int ready = poll(&pfd, 1, timeout);
	if (ready == 0 || (ready < 0 && errno == EINTR)) return 0;
	if (ready < 0 || (pfd.revents & POLLNVAL)) {
		setError("poll");
		return -1;
	}
	char *data = malloc(length);
	ssize_t n = recv(fd, data, length, 0);
	if (n > 0) {
		(*env)->SetByteArrayRegion(env, buff, 0, n, (jbyte *) data);
	} else if (n == 0) {
		snprintf(lastError, sizeof lastError, "connection closed by the server");
	} else {
		setError("recv");
	}
	free(data);
	return n > 0 ? n : -1;
}

JNIEXPORT jstring JNICALL Java_am_core_jni_IMProtocol_GetErrorMessage(JNIEnv *env, jclass cls) {
	return (*env)->NewStringUTF(env, lastError);
}
