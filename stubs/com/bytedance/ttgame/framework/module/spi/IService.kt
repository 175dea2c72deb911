/* Stand-in for the host framework's service marker. */
package com.bytedance.ttgame.framework.module.spi

interface IService
